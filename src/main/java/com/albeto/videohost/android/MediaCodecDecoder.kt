package com.albeto.videohost.android

import android.media.MediaCodec
import android.media.MediaFormat

import com.albeto.videohost.engine.DecoderEvents
import com.albeto.videohost.engine.DecoderOutputTarget
import com.albeto.videohost.engine.DecoderSpec
import com.albeto.videohost.engine.FeedResult
import com.albeto.videohost.engine.RawDecoder
import com.albeto.videohost.logic.AnnexB

import java.nio.ByteBuffer

/**
 * [RawDecoder] over a `MediaCodec` configured for `video/avc` with the source
 * SPS/PPS in `csd-0`/`csd-1`.
 *
 * * [feed] queues one input buffer per call, waiting a bounded time for a free
 *   one; a full input queue is reported as [FeedResult.NO_INPUT_BUFFER].
 * * One dedicated output thread polls `dequeueOutputBuffer` with its own
 *   timeout, reports format changes and idle polls, and renders buffers to the
 *   decoder `Surface` (`render = true` unless end of stream). Errors are
 *   reported through the callbacks followed by a short pause.
 *
 * [release] marks the decoder released, joins the output thread (bounded),
 * then stops and releases the codec. [feed] throws after [release].
 */
class MediaCodecDecoder internal constructor(
    private val codec: MediaCodec,
) : RawDecoder {
    private var outputThread: Thread? = null

    @Volatile
    private var released = false

    override fun configure(spec: DecoderSpec, target: DecoderOutputTarget) {
        // Throws ClassCastException for any target other than a SurfaceTarget; this decoder only
        // renders to a Surface.
        val surface = (target as SurfaceTarget).surface
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, spec.width, spec.height
        )
        format.setByteBuffer("csd-0", ByteBuffer.wrap(AnnexB.withStartCode(spec.sps)))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(AnnexB.withStartCode(spec.pps)))
        // Input buffers must hold the largest unit passed to feed, otherwise feed reports
        // TOO_LARGE.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, spec.maxInputSize)
        codec.configure(format, surface, null, 0)
    }

    override fun start(events: DecoderEvents) {
        codec.start()
        // Started only after codec.start, so the loop never polls an unstarted codec.
        val thread = Thread({ outputLoop(events) }, "vh-decoder-out")
        thread.isDaemon = true
        thread.start()
        outputThread = thread
    }

    override fun feed(data: ByteArray, presentationTimeUs: Long): FeedResult {
        if (released) {
            throw IllegalStateException("decoder released")
        }
        // Blocks up to INPUT_WAIT_US (300 ms); any negative index, including try-again-later,
        // becomes NO_INPUT_BUFFER.
        val index = codec.dequeueInputBuffer(INPUT_WAIT_US)
        if (index < 0) {
            return FeedResult.NO_INPUT_BUFFER
        }
        val buffer = codec.getInputBuffer(index)
        if (buffer == null || buffer.capacity() < data.size) {
            // Not enough room for the unit: hand the buffer back empty.
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, 0)
            // The unit is dropped here; the caller decides what to do with it.
            return FeedResult.TOO_LARGE
        }
        // clear() resets position to 0 and limit to capacity, so the data starts at offset 0 as
        // queued below.
        buffer.clear()
        buffer.put(data)
        codec.queueInputBuffer(index, 0, data.size, presentationTimeUs, 0)
        return FeedResult.FED
    }

    private fun outputLoop(events: DecoderEvents) {
        val info = MediaCodec.BufferInfo()
        while (!released) {
            try {
                when (val index = codec.dequeueOutputBuffer(info, OUTPUT_WAIT_US)) {
                    MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        // Buffer array changes are irrelevant in surface mode.
                    }
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> reportFormat(events)
                    // Checked again because release may have happened during the 100 ms wait.
                    MediaCodec.INFO_TRY_AGAIN_LATER -> if (!released) {
                        events.onOutputIdle()
                    }
                    else -> if (index >= 0) {
                        val endOfStream = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // The end-of-stream buffer is released without rendering and raises no
                        // picture event.
                        codec.releaseOutputBuffer(index, /* render = */ !endOfStream)
                        if (!endOfStream && !released) {
                            events.onPictureRendered()
                        }
                    }
                }
            } catch (error: Exception) {
                // After release, stop/release on another thread can make dequeue throw; that is
                // expected and ends the loop quietly.
                if (released) {
                    break
                }
                // Reads "ClassName: message", or just the class name when the message is null.
                events.onOutputError("${error.javaClass.simpleName}${error.message?.let { ": $it" }.orEmpty()}")
                try {
                    // The pause keeps a persistent error from spinning the thread; an interrupt
                    // ends the loop.
                    Thread.sleep(ERROR_PAUSE_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
    }

    private fun reportFormat(events: DecoderEvents) {
        val format = codec.outputFormat
        // A missing width or height key is reported as 0.
        var width = if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            format.getInteger(MediaFormat.KEY_WIDTH)
        } else {
            0
        }
        var height = if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            format.getInteger(MediaFormat.KEY_HEIGHT)
        } else {
            0
        }
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // Crop bounds are inclusive: crop-left 0 and crop-right 1919 give width 1920; crop-top
            // 0 and crop-bottom 1079 give height 1080.
            width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
        }
        if (!released) {
            events.onOutputFormat(width, height)
        }
    }

    override fun release() {
        if (released) {
            return
        }
        // Set before the join so the loop exits within one 100 ms poll, well inside the 500 ms
        // join.
        released = true
        val thread = outputThread
        outputThread = null
        // Skips the join when release runs on the output thread itself, which would otherwise wait
        // on itself.
        if (thread != null && thread !== Thread.currentThread()) {
            try {
                thread.join(JOIN_WAIT_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt()
            }
        }
        // Output thread joined (bounded), then stop and release the codec.
        try {
            // The join may have timed out; errors from stop or release are swallowed so both steps
            // always run.
            codec.stop()
        } catch (_: Exception) {
        }
        try {
            codec.release()
        } catch (_: Exception) {
        }
    }

    private companion object {
        const val INPUT_WAIT_US = 300_000L
        const val OUTPUT_WAIT_US = 100_000L
        const val ERROR_PAUSE_MS = 50L
        const val JOIN_WAIT_MS = 500L
    }
}
