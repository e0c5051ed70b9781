/*
 * Takes one CleanVideoHost through its whole life. It starts, gets a key-frame request before any
 * bike canvas exists, then an 800x480 canvas. Next come a stream start, codec config and one
 * access unit on its car video input. The test then reads the bike-bound units until one carries a
 * drawn picture. It then checks that a bike data restart stays quiet, that stopStream and stop log
 * their endings, and that after stop each entry point returns nothing. startDump builds a dump
 * that writes on the calling thread, so its file can be compared byte for byte with what pollFrame
 * returned.
 */
package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.session.EncodedVideoDump
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.video.CanvasCapture
import com.albeto.bikestore.ScreenFit
import com.albeto.dashprofiles.DashDescription
import com.albeto.dashprofiles.DashFamily
import com.albeto.videohost.FakeVideoPlatform
import com.albeto.videohost.OverlayFrame
import com.albeto.videohost.OverlayPlugin
import com.albeto.videohost.VideoHost
import com.albeto.videohost.logic.AnnexB
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The clean host over a real [VideoHost] with [FakeVideoPlatform]'s backends (every presented canvas
 * is encoded into one unit, last byte 1 when a picture was drawn).
 */
class CleanVideoHostTest {
    /**
     * One fake platform for the VideoHost built in newHost; sets is the value later passed to
     * onCodecConfig.
     */
    private val platform = FakeVideoPlatform()
    private val sets = platform.sets

    /**
     * frameCap is only a cap: the stream logged below runs at 10 fps, not 30.
     */
    private val settings = object : VideoHostSettings {
        override fun dash(): DashDescription = DashFamily.MORINI_ALLTRHIKE.description
        override fun qualityFactor() = 1.0
        override fun frameCap() = 30
        override fun fit() = ScreenFit.FIT
        override fun columnReservesWidth() = true
        override fun screenMargins() = intArrayOf(0, 0, 0, 0)
    }

    private val lines = CopyOnWriteArrayList<String>()
    /**
     * A fresh temp directory for each test instance; the dump's video file is read from it at the
     * end.
     */
    private val dir: File = Files.createTempDirectory("clean-video").toFile()
    /**
     * Set by startDump so the test can inspect the dump after stop.
     */
    private var dump: EncodedVideoDump? = null

    /**
     * The trailing lambda wraps a real VideoHost on the fake platform, built from the config and
     * listener that CleanVideoHost passes in. The dump's Executor runs each task at once on the
     * calling thread.
     */
    private fun newHost() = CleanVideoHost(
        log = { lines += it },
        session = ProjectionSessionContext(),
        settings = settings,
        overlay = object : OverlayPlugin { override fun draw(frame: OverlayFrame) {} },
        nowMs = { System.currentTimeMillis() },
        startDump = {
            EncodedVideoDump(dir, { lines += it }, { System.currentTimeMillis() }, Executor { it.run() })
                .also { it.start(); dump = it }
        },
    ) { config, listener -> HostParts(VideoHost(config, platform, listener)) }

    /**
     * Checks every 5 ms for up to 5 s, then fails with the given message.
     */
    private fun waitFor(what: String, test: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!test()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError(what)
            Thread.sleep(5)
        }
    }

    @Test
    fun carPicturesReachTheBikeThroughTheDumpInOrderAndStopEndsEverything() {
        val host = newHost()
        // Counts onStopping calls; stop must fire it exactly once.
        var stopping = 0
        host.onStopping = { stopping++ }
        assertTrue(host.start())
        assertTrue(lines.any { it.startsWith("[VIDEO] clean video host started") && it.contains("fit") })
        assertFalse(host.hasBikeCanvas())

        // The link attaches before the canvas: an attach drops the units held for the bike (the
        // dump keeps them), and the encoder draws its first idle frame as soon as it exists.
        host.requestStreamKeyFrame()
        // The 800x480 canvas goes to the stream unscaled, as the logged line shows.
        host.configureBikeCanvas(800, 480)
        assertTrue(lines.any { it.contains("dash canvas 800x480 -> stream 800x480 10 fps 2000 kbps, column of") })
        // hasBikeCanvas may turn true only after configure returns, so it is polled.
        waitFor("canvas known") { host.hasBikeCanvas() }
        // The car side in order: stream start, codec config, then one access unit that begins with
        // a 4-byte start code.
        host.videoInput.onStreamStart(1, 0)
        host.videoInput.onCodecConfig(sets)
        host.videoInput.onAccessUnit(byteArrayOf(0, 0, 0, 1, 0x65, 7), System.nanoTime(), 0)

        val car = ByteArrayOutputStream()
        // The first unit sent to the bike must be a key frame, and the byte after its 4-byte start
        // code must be 0x67.
        val first = need(host.pollFrame(5_000))
        assertTrue(AnnexB.isKeyFrame(first))
        assertEquals(0x67, first[4].toInt())
        car.write(first)
        // Loops until the first drawn picture arrives, keeping every unit in car so the dump can
        // be compared later.
        while (true) {
            val unit = host.pollFrame(5_000) ?: throw AssertionError("no picture drawn from the car")
            car.write(unit)
            if (unit.last() == 1.toByte()) break
        }
        // With a picture drawn, the centre of the 800x480 canvas maps to a source point.
        assertNotNull(host.mapBikeTouchToSource(400, 240))

        // A bike data restart resets the stream quietly and asks for a key frame.
        host.onBikeDataStart()
        // The exact line is checked, so onBikeDataStart must not log the stream end; only
        // stopStream does.
        assertFalse(lines.any { it == "[VIDEO] dash stream ended" })
        host.stopStream()
        assertTrue(lines.any { it == "[VIDEO] dash stream ended" })

        host.stop()
        assertEquals(1, stopping)
        // After stop, pollFrame yields null, recreateEncoder refuses, and a capture request hands
        // back null.
        assertNull(host.pollFrame(100))
        assertFalse(host.recreateEncoder("test"))
        // Starts non-null, so assertNull passes only if the callback runs and hands back null.
        var capture: CanvasCapture? = CanvasCapture(IntArray(0), 0, 0, 0)
        host.requestCanvasCapture { capture = it }
        assertNull(capture)
        assertTrue(lines.contains("[VIDEO] clean video host stopped"))
        // The dump saw every unit the bike got, first and in the same order.
        assertFalse(dump!!.active)
        // The file may hold more than was sent, so only its first sent.size bytes are compared.
        // copyOf pads a shorter file with zeros, which makes the comparison fail.
        val dumped = File(dir, EncodedVideoDump.VIDEO_FILE).readBytes()
        val sent = car.toByteArray()
        assertArrayEquals(sent, dumped.copyOf(sent.size))
    }

    /**
     * Fails the test on null; otherwise returns the value as non-nullable.
     */
    private fun <T> need(value: T?): T = value ?: throw AssertionError("nothing came")
}
