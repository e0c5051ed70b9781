/*
 * Runs a whole VideoHost on FakeVideoPlatform: it pushes access units in through videoInput and
 * reads encodedOutput. Because the fake encoder marks units by their header byte and last byte,
 * the assertions can tell key units from delta units and drawn frames from idle ones. Events are
 * collected in a thread-safe list, since the listener is called from the host's threads.
 */
package com.albeto.videohost

import com.albeto.videohost.logic.AnnexB
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The whole host over [FakeVideoPlatform]'s backends. */
class VideoHostTest {
    private val platform = FakeVideoPlatform()
    private val sets = platform.sets
    private val fed = platform.fed

    /**
     * Polls for up to 5 seconds and skips units that fail the test. It sleeps 5 ms only when the
     * queue is empty, and throws with the given description on timeout.
     */
    private fun VideoHost.pollUntil(what: String, test: (ByteArray) -> Boolean): ByteArray {
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val unit = encodedOutput.poll()
            if (unit != null && test(unit)) return unit
            if (unit == null) Thread.sleep(5)
        }
        throw AssertionError("no encoded unit: $what")
    }

    @Test
    fun fedAccessUnitsComeOutEncodedAndKeyFrameRequestsAreHonoured() {
        val events = CopyOnWriteArrayList<VideoHostEvent>()
        val host = VideoHost(
            VideoHostConfig(800, 480, 800, 480, queueOverflowPolicy = QueueOverflowPolicy.DROP_OLDEST),
            platform,
            object : VideoHostListener { override fun onEvent(event: VideoHostEvent) { events += event } },
        )
        assertTrue(host.start())
        // Output is configured before the key-frame request and the stream start that follow.
        host.encodedOutput.configure(StreamSettings(800, 480, 800, 480, 30, 2_000_000, 2, StreamProfile.BASELINE_3_1))
        // The link attaches: the queue starts at a key frame that carries the parameter sets.
        host.encodedOutput.requestKeyFrame()
        host.videoInput.onStreamStart(1, 0)
        host.videoInput.onCodecConfig(sets)
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 0, 1, 0x65, 7))

        val first = host.pollUntil("key frame") { true }
        assertTrue(AnnexB.isKeyFrame(first))
        // Byte 4 is 0x67, the SPS header the fake announces, so the parameter sets were put in
        // front of the key frame.
        assertEquals(0x67, first[4].toInt())
        host.pollUntil("picture drawn from the fed unit") { it.last() == 1.toByte() }
        // The decoder received exactly one unit: the one fed with last byte 7.
        assertEquals(7, fed.single().last().toInt())
        assertTrue(events.any { it is VideoHostEvent.DecoderStarted })

        // Later pictures are delta units until the host asks for a key frame.
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 1, 0x41, 8))
        host.pollUntil("a delta unit") { !AnnexB.isKeyFrame(it) }
        host.requestKeyFrameNow()
        // The pause gives the request time to reach the encoder before the next unit is fed.
        Thread.sleep(50)
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 1, 0x41, 8))
        val key = host.pollUntil("requested key frame") { AnnexB.isKeyFrame(it) }
        assertEquals(0x67, key[4].toInt())
        assertTrue(events.contains(VideoHostEvent.KeyFrameRequested(KeyFrameRequestSource.HOST)))
        assertNotNull(host.mapCanvasPointToPicture(400, 240))

        host.stop()
        // After stop, the output queue is empty and Stopped is the last event.
        assertNull(host.encodedOutput.poll())
        assertTrue(events.last() == VideoHostEvent.Stopped)
    }
}
