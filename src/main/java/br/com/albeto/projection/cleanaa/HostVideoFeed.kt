package br.com.albeto.projection.cleanaa

import br.com.albeto.projection.cleanvideo.CleanVideoHost

import com.albeto.aareceiver.AccessUnit
import com.albeto.aareceiver.CodecConfig
import com.albeto.videohost.VideoInput

import java.util.concurrent.atomic.AtomicLong

/** The clean path: pictures go to the video host's input, untouched. */
class HostVideoFeed(
    private val input: VideoInput,
    private val nowMs: () -> Long,
    private val onPictures: (Int) -> Unit,
    private val onClose: () -> Unit = {},
) : AaVideoFeed {

    private val lastInputMs = AtomicLong(NEVER)
    private val lastPictureMs = AtomicLong(NEVER)

    // Nothing to start: the input belongs to the host.
    override fun start() = Unit

    // Called once per decoded picture, so each call counts one.
    fun onPictureDecoded() {
        lastPictureMs.set(nowMs())
        onPictures(1)
    }

    // Only unhooks through onClose; the input itself is left as it is.
    override fun close() = onClose()

    override fun resetClocks() {
        lastInputMs.set(NEVER)
        lastPictureMs.set(NEVER)
    }

    override fun msWithoutPicture(): Long =
        since(lastPictureMs.get())

    override fun msWithoutInput(): Long =
        since(lastInputMs.get())

    private fun since(at: Long): Long =
        if (at == NEVER) Long.MAX_VALUE else (nowMs() - at).coerceAtLeast(0)

    // Only configs and access units set lastInputMs; stream start and stop do not.
    override fun onStreamStart(epoch: Int, configIndex: Int) = input.onStreamStart(epoch, configIndex)
    override fun onCodecConfig(config: CodecConfig) {
        lastInputMs.set(nowMs())
        input.onCodecConfig(config.annexB)
    }

    override fun onAccessUnit(unit: AccessUnit) {
        lastInputMs.set(nowMs())
        // arrivalNanos is passed on in nanoseconds, with no conversion.
        input.onAccessUnit(unit.data, unit.arrivalNanos, unit.timestamp)
    }

    override fun onStreamStop() = input.onStreamStop()

    companion object {
        /** A feed into [video]'s input that hears of each decoded picture; closing it unhooks that. */
        fun on(
            video: CleanVideoHost,
            nowMs: () -> Long,
            onPictures: (Int) -> Unit,
        ): HostVideoFeed {
            lateinit var hook: () -> Unit
            val feed = HostVideoFeed(video.videoInput, nowMs, onPictures) {
                if (video.onPictureDecoded === hook) video.onPictureDecoded = null
            }
            // The host holds one hook. A later on() replaces it, and close() clears it only if
            // it is still this feed's own.
            hook = feed::onPictureDecoded
            video.onPictureDecoded = hook
            return feed
        }

        private const val NEVER = Long.MIN_VALUE
    }
}
