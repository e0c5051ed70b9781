/*
 * Drives an AVC MediaCodec encoder that takes frames through an input Surface and hands the
 * encoded stream back through EncoderEvents. Callers configure it, then create the input target,
 * then start it. start launches a daemon thread that copies each output buffer into a byte array.
 * That thread sends codec-config data as parameter sets and other non-empty buffers as access
 * units. The released flag is shared by that thread and the caller: once it is set, no further
 * events are delivered and requestKeyFrame and setBitrate throw. release waits, for a bounded
 * time, for the thread to end before stopping and releasing the codec and the input surface.
 */
package com.albeto.videohost.android

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface

import com.albeto.videohost.EncoderConfigLevel
import com.albeto.videohost.engine.EncoderEvents
import com.albeto.videohost.engine.EncoderInputTarget
import com.albeto.videohost.engine.EncoderSettings
import com.albeto.videohost.engine.RawEncoder

import java.nio.ByteBuffer

/**
 * [RawEncoder] over an AVC `MediaCodec` consuming an input `Surface`.
 *
 * Drives the encoder with its own blocking-poll output thread (bounded
 * `OUTPUT_WAIT_US` on every `dequeueOutputBuffer`, so the thread observes
 * [release] within ~100 ms).
 */
class MediaCodecEncoder(private val codec: MediaCodec) : RawEncoder {

    @Volatile private var released = false
    private var inputSurface: Surface? = null
    private var outputThread: Thread? = null

    override fun configure(settings: EncoderSettings, level: EncoderConfigLevel) {
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, settings.width, settings.height
        )
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrateBps)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.frameRate)
        format.setInteger(
            MediaFormat.KEY_I_FRAME_INTERVAL, settings.keyFrameIntervalSeconds
        )
        format.setLong(
            MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER,
            settings.repeatPreviousFrameAfterUs
        )
        // EXPLICIT_PROFILE pins Baseline profile at level 3.1; the other levels leave profile and
        // level to the codec.
        if (level == EncoderConfigLevel.EXPLICIT_PROFILE) {
            format.setInteger(
                MediaFormat.KEY_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
            )
            format.setInteger(
                MediaFormat.KEY_LEVEL,
                MediaCodecInfo.CodecProfileLevel.AVCLevel31
            )
        }
        // Every level except MINIMAL also asks for constant bitrate, no B-frames and latency 0.
        // MINIMAL sends only size, colour format, bitrate, frame rate, key-frame interval and
        // repeat delay.
        when (level) {
            EncoderConfigLevel.MINIMAL -> Unit
            else -> {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                format.setInteger("latency", 0)
            }
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    /**
     * Must come after configure and before start; the surface is kept so release can free it.
     */
    override fun createInputTarget(): EncoderInputTarget {
        val surface = codec.createInputSurface()
        inputSurface = surface
        return SurfaceTarget(surface)
    }

    override fun start(events: EncoderEvents) {
        codec.start()
        val thread = Thread({ outputLoop(events) }, "vh-encoder-out")
        thread.isDaemon = true
        thread.start()
        outputThread = thread
    }

    private fun outputLoop(events: EncoderEvents) {
        val info = MediaCodec.BufferInfo()
        while (!released) {
            try {
                when (val index = codec.dequeueOutputBuffer(info, OUTPUT_WAIT_US)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> reportFormatParameterSets(events)
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> Unit
                    else -> if (index >= 0) {
                        // The bytes are copied out before the buffer is handed back, since the
                        // codec may reuse the buffer after releaseOutputBuffer.
                        val data = copy(codec.getOutputBuffer(index), info)
                        val flags = info.flags
                        codec.releaseOutputBuffer(index, false)
                        if (!released) {
                            when {
                                flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 ->
                                    events.onParameterSets(data)
                                data.isNotEmpty() ->
                                    events.onAccessUnit(
                                        data,
                                        flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                    )
                            }
                            if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        }
                    }
                }
            } catch (error: Exception) {
                // Unlike a timeout, any exception ends the thread: the error is reported once,
                // unless release has already begun, and no further output is read.
                if (released) return
                events.onError(
                    "${error.javaClass.simpleName}${error.message?.let { ": $it" }.orEmpty()}"
                )
                return
            }
        }
    }

    /**
     * Reads exactly the valid region. With offset 0 and size 1200 it sets position 0 and limit
     * 1200 and returns 1200 bytes; a null buffer or a size of 0 gives an empty array.
     */
    private fun copy(buffer: ByteBuffer?, info: MediaCodec.BufferInfo): ByteArray {
        if (buffer == null || info.size <= 0) return ByteArray(0)
        val out = ByteArray(info.size)
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        buffer.get(out)
        return out
    }

    private fun reportFormatParameterSets(events: EncoderEvents) {
        val format = codec.outputFormat
        val sps = format.getByteBuffer("csd-0") ?: return
        val pps = format.getByteBuffer("csd-1") ?: return
        // Joins csd-0 then csd-1: with 12 and 4 bytes remaining the result has 16 bytes, the
        // second set starting at index 12. Reading through duplicate leaves the format's own
        // buffer positions unchanged. If either key is missing, nothing is reported.
        val joined = ByteArray(sps.remaining() + pps.remaining())
        sps.duplicate().get(joined, 0, sps.remaining())
        pps.duplicate().get(joined, sps.remaining(), pps.remaining())
        if (!released && joined.isNotEmpty()) events.onParameterSets(joined)
    }

    override fun requestKeyFrame() {
        if (released) error("encoder released")
        val bundle = Bundle()
        bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
        codec.setParameters(bundle)
    }

    override fun setBitrate(bitrateBps: Int) {
        if (released) error("encoder released")
        val bundle = Bundle()
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrateBps)
        codec.setParameters(bundle)
    }

    override fun describeOutputFormat(): String = "${codec.name} ${codec.outputFormat}"

    override fun release() {
        if (released) return
        released = true
        val thread = outputThread
        outputThread = null
        // The join is skipped when release runs on the output thread itself, for example from an
        // event callback, since a thread cannot wait for itself. Otherwise it waits at most
        // JOIN_WAIT_MS and restores the interrupt flag if interrupted.
        if (thread != null && thread !== Thread.currentThread()) {
            try {
                thread.join(JOIN_WAIT_MS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Errors from stop and release are swallowed so the later steps, including freeing the
        // input surface, still run.
        try { codec.stop() } catch (_: Exception) {}
        try { codec.release() } catch (_: Exception) {}
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null
    }

    private companion object {
        const val OUTPUT_WAIT_US = 100_000L
        const val JOIN_WAIT_MS = 500L
    }
}
