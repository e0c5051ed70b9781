/*
 * Creates the platform's default AVC encoder, which can throw IOException, and wraps it,
 * unconfigured, in MediaCodecEncoder.
 */
package com.albeto.videohost.android

import android.media.MediaCodec
import android.media.MediaFormat

import com.albeto.videohost.engine.EncoderBackend
import com.albeto.videohost.engine.RawEncoder

class MediaCodecEncoderBackend : EncoderBackend {
    override fun open(): RawEncoder {
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        return MediaCodecEncoder(codec)
    }
}
