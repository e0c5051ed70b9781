/*
 * Runs the real CleanAaReceiver and CleanVideoHost against a HeadUnitServer on a free local port.
 * A VideoPlatform fake reports a rendered picture for every unit its decoder is fed. The
 * receiver's session events fill session.link.sinks, and decoded pictures set
 * session.link.decoding. Both happen on worker threads, so the test polls for them with waitFor.
 * The static dialing port is redirected for the run and restored before the server closes.
 */
package br.com.albeto.projection.cleanaa

import br.com.albeto.projection.cleanvideo.AppVideoHostSettings
import br.com.albeto.projection.cleanvideo.CleanVideoHost
import br.com.albeto.projection.cleanvideo.HostParts
import br.com.albeto.projection.dash.DashStore
import br.com.albeto.projection.session.ProjectionSessionContext
import com.albeto.aareceiver.AndroidAutoReceiver
import com.albeto.videohost.EncoderConfigLevel
import com.albeto.videohost.OverlayFrame
import com.albeto.videohost.OverlayPlugin
import com.albeto.videohost.PixelRect
import com.albeto.videohost.VideoHost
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
import com.albeto.videohost.logic.SampledRegion
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.headunit.HeadUnitServer

/**
 * The receiver wrapper as AaProjection builds it: TLS identity from R.raw, dialing the head-unit
 * server stand-in on loopback (the dialer's port setting); Android Auto's pictures reach the video
 * host's decoder (a fake platform, as MediaCodec/GL do not exist here) and the link hears of the
 * session and the decoding.
 */
@RunWith(RobolectricTestRunner::class)
class CleanAaReceiverTest {
    /** The decoder "renders" each unit fed to it; nothing else is drawn or encoded. */
    private val platform = object : VideoPlatform {
        // Real nanosecond time, so timing inside the host runs at real speed.
        override val clock = MonotonicClock { System.nanoTime() }
        // Builds a new decoder per DecoderSpec; the spec and output target it is configured with
        // are ignored.
        override val decoderBackend = DecoderBackend { _: DecoderSpec ->
            object : RawDecoder {
                // Set in start; a feed before start would throw, since the property is lateinit.
                lateinit var events: DecoderEvents
                override fun configure(spec: DecoderSpec, target: DecoderOutputTarget) {}
                override fun start(events: DecoderEvents) { this.events = events }
                // Every unit is accepted and counted as a rendered picture at once. This is the
                // only source of rendered pictures here, standing in for MediaCodec.
                override fun feed(data: ByteArray, presentationTimeUs: Long): FeedResult =
                    FeedResult.FED.also { events.onPictureRendered() }
                override fun release() {}
            }
        }
        // The encoder accepts every call and does nothing, and createInputTarget returns null, so
        // no encoded output is produced.
        override val encoderBackend = object : EncoderBackend {
            override fun open(): RawEncoder = object : RawEncoder {
                override fun configure(settings: EncoderSettings, level: EncoderConfigLevel) {}
                override fun createInputTarget(): EncoderInputTarget? = null
                override fun start(events: EncoderEvents) {}
                override fun describeOutputFormat() = "none"
                override fun requestKeyFrame() {}
                override fun setBitrate(bitrateBps: Int) {}
                override fun release() {}
            }
        }
        // Real threads, so the receiver and host run alongside the test thread; uncaught errors go
        // to the given handler.
        override fun newWorker(name: String, onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner(name, onUncaught)
        override fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner("render", onUncaught)
        override fun newRenderBackend(): RenderBackend = object : RenderBackend {
            // Reports a valid output target but never calls onPictureAvailable, so nothing is
            // composed.
            override fun initialise(inputWidth: Int, inputHeight: Int, onPictureAvailable: () -> Unit) =
                object : DecoderOutputTarget { override val isValid = true }
            override fun attachOutput(target: EncoderInputTarget) {}
            override fun detachOutput() {}
            override fun setInputBufferSize(width: Int, height: Int) {}
            override fun beginFrame(canvasWidth: Int, canvasHeight: Int, rgb: Int) {}
            override fun latchPicture() {}
            override fun drawPicture(region: SampledRegion?, picture: PixelRect, clip: PixelRect) {}
            override fun present(presentationTimeNanos: Long) {}
            // A zeroed buffer with four bytes per pixel; 64 × 48 gives 12 288 bytes.
            override fun readPixels(width: Int, height: Int) = ByteArray(width * height * 4)
            override fun release() {}
        }
    }

    /**
     * Polls every 10 ms until test passes, and fails with an AssertionError carrying what after 20
     * s. The work it waits on runs on other threads.
     */
    private fun waitFor(what: String, test: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!test()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError(what)
            Thread.sleep(10)
        }
    }

    @Test
    fun dialsTheHeadUnitServerWithTheBundledIdentityAndFeedsTheVideoHost() {
        val context = RuntimeEnvironment.getApplication()
        val lines = CopyOnWriteArrayList<String>()
        // Session and host logs share one thread-safe list, checked at the end for an [AA] line.
        val session = ProjectionSessionContext { lines += it }
        val video = CleanVideoHost(
            log = { lines += it },
            session = session,
            settings = AppVideoHostSettings(DashStore.get(context)),
            overlay = object : OverlayPlugin { override fun draw(frame: OverlayFrame) {} },
            nowMs = { System.currentTimeMillis() },
        ) { config, listener -> HostParts(VideoHost(config, platform, listener)) }
        // start returns false on failure, and success is required before dialing.
        assertTrue(video.start())
        // The bundled 64×48 clip is what the server streams.
        val clip = javaClass.getResourceAsStream("/com/albeto/bikelink/clip-64x48.h264")!!.readBytes()
        // Port 0 lets the system pick a free port. use closes the server after the block, once the
        // receiver and host have stopped.
        HeadUnitServer(clip, port = 0, frameIntervalMs = 30).use { server ->
            AndroidAutoReceiver.headUnitServerPort = server.port
            val receiver = CleanAaReceiver.create(context, video, { lines += it }, session)
            receiver.start()
            try {
                // Non-null sinks mean the Android Auto session started and attached its input.
                waitFor("the Android Auto session started, with its input sinks") { session.link.sinks != null }
                waitFor("pictures decoded by the video host") { session.link.decoding }
            } finally {
                // The receiver stops before the video host it feeds.
                receiver.stop()
                video.stop()
                AndroidAutoReceiver.headUnitServerPort = AndroidAutoReceiver.HEAD_UNIT_SERVER_PORT
            }
        }
        // After stopping, the link no longer reports a live session.
        assertFalse(session.link.sessionLive)
        assertTrue(lines.toString(), lines.any { it.startsWith("[AA]") })
    }
}
