/*
 * Supplies the Android parts a video host engine asks for: a nanosecond monotonic clock,
 * thread-backed task runners, a GL render backend and MediaCodec decoder and encoder backends.
 * Each runner or render-backend call builds a fresh instance, while the clock and both codec
 * backends are made once per platform object and shared.
 */
package com.albeto.videohost.android

import android.os.SystemClock

import com.albeto.videohost.engine.DecoderBackend
import com.albeto.videohost.engine.EncoderBackend
import com.albeto.videohost.engine.MonotonicClock
import com.albeto.videohost.engine.RenderBackend
import com.albeto.videohost.engine.TaskRunner
import com.albeto.videohost.engine.ThreadTaskRunner
import com.albeto.videohost.engine.VideoPlatform

/**
 * The Android [VideoPlatform] bundle: `SystemClock.elapsedRealtimeNanos()` clock,
 * thread-backed render runner and workers, MediaCodec backends and
 * GL rendering.
 */
class AndroidVideoPlatform : VideoPlatform {
    /**
     * Counts from boot and keeps advancing through deep sleep, so measured intervals do not stall
     * while the device sleeps.
     */
    override val clock: MonotonicClock = MonotonicClock { SystemClock.elapsedRealtimeNanos() }

    /**
     * Every render runner gets the same thread name, unlike workers, which take the caller's name.
     */
    override fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner =
        ThreadTaskRunner("vh-compositor", onUncaught)

    override fun newRenderBackend(): RenderBackend = GlRenderBackend()

    override fun newWorker(
        name: String,
        onUncaught: (Throwable) -> Unit,
    ): TaskRunner = ThreadTaskRunner(name, onUncaught)

    override val decoderBackend: DecoderBackend = MediaCodecDecoderBackend()
    override val encoderBackend: EncoderBackend = MediaCodecEncoderBackend()
}
