/*
 * Opens an AVC decoder. It lists the regular codecs, keeps the decoders that declare video/avc
 * (compared ignoring case), and turns each into a DecoderCandidate carrying its
 * hardware-accelerated and software-only flags. CodecChoice then picks one by name.
 */
package com.albeto.videohost.android

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat

import com.albeto.videohost.engine.DecoderBackend
import com.albeto.videohost.engine.DecoderSpec
import com.albeto.videohost.engine.RawDecoder
import com.albeto.videohost.logic.CodecChoice
import com.albeto.videohost.logic.DecoderCandidate

import java.io.IOException

/**
 * [DecoderBackend] over `MediaCodec`. Codec choice delegates to the
 * [CodecChoice] policy over the AVC decoders in `MediaCodecList.getCodecInfos()`.
 */
class MediaCodecDecoderBackend : DecoderBackend {
    @Throws(IOException::class)
    override fun open(spec: DecoderSpec): RawDecoder {
        val infos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        val candidates = infos.filter { !it.isEncoder }.mapNotNull { info ->
            if (info.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }) {
                DecoderCandidate(info.name, info.isHardwareAccelerated, info.isSoftwareOnly)
            } else {
                null
            }
        }
        val choice = CodecChoice.chooseDecoder(candidates)
        // When CodecChoice returns null, the platform's default AVC decoder is created instead;
        // either creation call can throw the IOException that open declares.
        val codec = if (choice != null) {
            MediaCodec.createByCodecName(choice.name)
        } else {
            // No candidate chosen: let the platform pick.
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        }
        // The codec is only created here; configuring and starting it is left to the returned
        // MediaCodecDecoder.
        return MediaCodecDecoder(codec)
    }
}
