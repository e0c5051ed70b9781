package com.albeto.videohost.android

import android.view.Surface

import com.albeto.videohost.engine.DecoderOutputTarget
import com.albeto.videohost.engine.EncoderInputTarget

/**
 * A [Surface] as the engine's target on either side: the decoder renders into the compositor's
 * SurfaceTexture surface, and the compositor renders into the encoder's input surface.
 */
class SurfaceTarget(val surface: Surface) : DecoderOutputTarget, EncoderInputTarget {
    override val isValid: Boolean get() = surface.isValid
}
