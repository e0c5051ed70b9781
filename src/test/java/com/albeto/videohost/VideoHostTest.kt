package com.albeto.videohost

import com.albeto.videohost.engine.DecoderBackend
import com.albeto.videohost.engine.DecoderEvents
import com.albeto.videohost.engine.DecoderOutputTarget
import com.albeto.videohost.engine.DecoderSpec
import com.albeto.videohost.engine.EncoderBackend
import com.albeto.videohost.engine.EncoderEvents
import com.albeto.videohost.engine.EncoderInputTarget
import com.albeto.videohost.engine.EncoderSettings
import com.albeto.videohost.engine.FeedResult
import com.albeto.videohost.engine.MonotonicClock
import com.albeto.videohost.engine.RawDecoder
import com.albeto.videohost.engine.RawEncoder
import com.albeto.videohost.engine.RenderBackend
import com.albeto.videohost.engine.TaskRunner
import com.albeto.videohost.engine.ThreadTaskRunner
import com.albeto.videohost.engine.VideoPlatform
import com.albeto.videohost.logic.AnnexB
import com.albeto.videohost.logic.SampledRegion
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The whole host over fake platform backends: the fake decoder "renders" every fed unit into the
 * compositor's target, the fake render backend hands each presented canvas to the fake encoder,
 * and the fake encoder emits one access unit per canvas (last byte 1 when a picture was drawn).
 */
class VideoHostTest {
    private val sets = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0x11)

    private inner class Encoder : RawEncoder, EncoderInputTarget {
        lateinit var events: EncoderEvents
        @Volatile var keyWanted = true
        override fun configure(settings: EncoderSettings, level: EncoderConfigLevel) {}
        override fun createInputTarget(): EncoderInputTarget = this
        override fun start(events: EncoderEvents) { this.events = events; events.onParameterSets(sets) }
        override fun describeOutputFormat(): String = "fake"
        override fun requestKeyFrame() { keyWanted = true }
        override fun setBitrate(bitrateBps: Int) {}
        override fun release() {}
        fun encode(live: Boolean) {
            val key = keyWanted
            keyWanted = false
            events.onAccessUnit(byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41, if (live) 1 else 0), key)
        }
    }

    private class Render : RenderBackend {
        lateinit var picture: () -> Unit
        var output: Encoder? = null
        var drewPicture = false
        override fun initialise(inputWidth: Int, inputHeight: Int, onPictureAvailable: () -> Unit): DecoderOutputTarget {
            picture = onPictureAvailable
            return object : DecoderOutputTarget { override val isValid = true }
        }
        override fun attachOutput(target: EncoderInputTarget) { output = target as Encoder }
        override fun detachOutput() { output = null }
        override fun setInputBufferSize(width: Int, height: Int) {}
        override fun beginFrame(canvasWidth: Int, canvasHeight: Int, rgb: Int) { drewPicture = false }
        override fun latchPicture() {}
        override fun drawPicture(region: SampledRegion?, picture: PixelRect, clip: PixelRect) { drewPicture = true }
        override fun present(presentationTimeNanos: Long) { output?.encode(drewPicture) }
        override fun readPixels(width: Int, height: Int): ByteArray = ByteArray(width * height * 4)
        override fun release() {}
    }

    private val render = Render()
    private val encoder = Encoder()
    private val fed = CopyOnWriteArrayList<ByteArray>()

    private val platform = object : VideoPlatform {
        override val clock = MonotonicClock { System.nanoTime() }
        override val decoderBackend = DecoderBackend { _: DecoderSpec ->
            object : RawDecoder {
                override fun configure(spec: DecoderSpec, target: DecoderOutputTarget) {}
                override fun start(events: DecoderEvents) {}
                override fun feed(data: ByteArray, presentationTimeUs: Long): FeedResult {
                    fed += data
                    render.picture()
                    return FeedResult.FED
                }
                override fun release() {}
            }
        }
        override val encoderBackend = object : EncoderBackend { override fun open(): RawEncoder = encoder }
        override fun newWorker(name: String, onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner(name, onUncaught)
        override fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner("render", onUncaught)
        override fun newRenderBackend(): RenderBackend = render
    }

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
        host.encodedOutput.configure(StreamSettings(800, 480, 800, 480, 30, 2_000_000, 2, StreamProfile.BASELINE_3_1))
        // The link attaches: the queue starts at a key frame that carries the parameter sets.
        host.encodedOutput.requestKeyFrame()
        host.videoInput.onStreamStart(1, 0)
        host.videoInput.onCodecConfig(sets)
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 0, 1, 0x65, 7))

        val first = host.pollUntil("key frame") { true }
        assertTrue(AnnexB.isKeyFrame(first))
        assertEquals(0x67, first[4].toInt())
        host.pollUntil("picture drawn from the fed unit") { it.last() == 1.toByte() }
        assertEquals(7, fed.single().last().toInt())
        assertTrue(events.any { it is VideoHostEvent.DecoderStarted })

        // Later pictures are delta units until the host asks for a key frame.
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 1, 0x41, 8))
        host.pollUntil("a delta unit") { !AnnexB.isKeyFrame(it) }
        host.requestKeyFrameNow()
        Thread.sleep(50)
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 1, 0x41, 8))
        val key = host.pollUntil("requested key frame") { AnnexB.isKeyFrame(it) }
        assertEquals(0x67, key[4].toInt())
        assertTrue(events.contains(VideoHostEvent.KeyFrameRequested(KeyFrameRequestSource.HOST)))
        assertNotNull(host.mapCanvasPointToPicture(400, 240))

        host.stop()
        assertNull(host.encodedOutput.poll())
        assertTrue(events.last() == VideoHostEvent.Stopped)
    }
}
