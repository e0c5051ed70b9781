/*
 * Wires the fakes through one shared Render. Every decoder's feed calls the picture callback given
 * to Render.initialise, and each present on Render passes drewPicture to whichever Encoder is
 * attached. initialise must run before the first feed and the Encoder must be started before a
 * present reaches it, because picture and events are lateinit. Runners are real threads, so output
 * appears asynchronously and tests poll for it.
 */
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
import com.albeto.videohost.logic.SampledRegion
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Fake platform backends for tests of the host: the fake decoder "renders" every fed unit into the
 * compositor's target, the fake render backend hands each presented canvas to the fake encoder,
 * and the fake encoder emits one access unit per canvas (last byte 1 when a picture was drawn).
 */
class FakeVideoPlatform : VideoPlatform {
    /** The parameter sets every encoder announces (SPS then PPS). */
    val sets = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0x11)

    /** Every unit fed to a decoder, in order. */
    val fed = CopyOnWriteArrayList<ByteArray>()

    /**
     * Acts as its own input target, so attachOutput can cast the target back and call encode
     * directly.
     */
    private inner class Encoder : RawEncoder, EncoderInputTarget {
        lateinit var events: EncoderEvents
        // Starts true so the first unit after start is a key frame. It is volatile because
        // requestKeyFrame and present can run on different threads.
        @Volatile var keyWanted = true
        override fun configure(settings: EncoderSettings, level: EncoderConfigLevel) {}
        override fun createInputTarget(): EncoderInputTarget = this
        // The parameter sets are announced as soon as the encoder starts, before any access unit.
        override fun start(events: EncoderEvents) { this.events = events; events.onParameterSets(sets) }
        override fun describeOutputFormat(): String = "fake"
        override fun requestKeyFrame() { keyWanted = true }
        override fun setBitrate(bitrateBps: Int) {}
        override fun release() {}
        // Reads and clears the key flag, then emits a 4-byte start code, a header byte of 0x65 for
        // a key unit or 0x41 otherwise, and a last byte of 1 when a picture was drawn. The first
        // call after start with a picture gives 00 00 00 01 65 01, flagged as key.
        fun encode(live: Boolean) {
            val key = keyWanted
            keyWanted = false
            events.onAccessUnit(byteArrayOf(0, 0, 0, 1, if (key) 0x65 else 0x41, if (live) 1 else 0), key)
        }
    }

    private inner class Render : RenderBackend {
        lateinit var picture: () -> Unit
        /**
         * Null while detached, so presents in that time produce no encoded unit.
         */
        var output: Encoder? = null
        /**
         * Cleared at each beginFrame and set by drawPicture, so encode learns whether this frame
         * drew a picture, not an earlier one.
         */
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
        /**
         * Returns a zeroed buffer of 4 bytes per pixel, e.g. 8,000 bytes for 50x40.
         */
        override fun readPixels(width: Int, height: Int): ByteArray = ByteArray(width * height * 4)
        override fun release() {}
    }

    /**
     * The same instance serves every decoder and every newRenderBackend call, which is how fed
     * units reach the render callback.
     */
    private val render = Render()

    override val clock = MonotonicClock { System.nanoTime() }
    /**
     * Ignores the spec and builds a new decoder on each call. feed records the unit, fires the
     * picture callback on the calling thread and always reports FED.
     */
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
    override val encoderBackend = object : EncoderBackend { override fun open(): RawEncoder = Encoder() }
    /**
     * Both kinds of runner are ThreadTaskRunner, so work runs on real threads.
     */
    override fun newWorker(name: String, onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner(name, onUncaught)
    override fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner = ThreadTaskRunner("render", onUncaught)
    override fun newRenderBackend(): RenderBackend = render
}
