/*
 * Wraps another VideoPlatform and forwards every member to it unchanged, except that each new
 * render backend is wrapped so the decoder-output surface it hands out is recorded in
 * inputSurface. The wrapped backend sets the field when initialise returns a SurfaceTarget and
 * clears it on release. newRenderBackend also clears it, so after a new backend is created the
 * field stays null until that backend is initialised.
 */
package com.albeto.videohost.android

import android.view.Surface

import com.albeto.videohost.engine.DecoderBackend
import com.albeto.videohost.engine.DecoderOutputTarget
import com.albeto.videohost.engine.EncoderBackend
import com.albeto.videohost.engine.MonotonicClock
import com.albeto.videohost.engine.RenderBackend
import com.albeto.videohost.engine.TaskRunner
import com.albeto.videohost.engine.VideoPlatform

/**
 * Decorator that exposes the render backend's current decoder input surface,
 * or null when the backend's output target is not a [SurfaceTarget] or the
 * backend has been released.
 */
internal class InputTappingPlatform(private val inner: VideoPlatform) : VideoPlatform {
    /**
     * Volatile because it is written on whatever thread drives the render backend and may be read
     * from other threads.
     */
    @Volatile
    var inputSurface: Surface? = null
        private set

    override fun newRenderBackend(): RenderBackend {
        inputSurface = null
        return TappedBackend(inner.newRenderBackend())
    }

    override val clock: MonotonicClock
        get() = inner.clock

    override val decoderBackend: DecoderBackend
        get() = inner.decoderBackend

    override val encoderBackend: EncoderBackend
        get() = inner.encoderBackend

    override fun newRenderRunner(onUncaught: (Throwable) -> Unit): TaskRunner =
        inner.newRenderRunner(onUncaught)

    override fun newWorker(name: String, onUncaught: (Throwable) -> Unit): TaskRunner =
        inner.newWorker(name, onUncaught)

    private inner class TappedBackend(private val backend: RenderBackend) : RenderBackend by backend {
        override fun initialise(
            inputWidth: Int,
            inputHeight: Int,
            onPictureAvailable: () -> Unit,
        ): DecoderOutputTarget {
            val target = backend.initialise(inputWidth, inputHeight, onPictureAvailable)
            // Any other kind of target stores null.
            inputSurface = (target as? SurfaceTarget)?.surface
            return target
        }

        override fun release() {
            inputSurface = null
            backend.release()
        }
    }
}
