/*
 * Picks which audio source to use from when each feed last carried signal at or above
 * MusicLightEngine.SILENCE_RMS. current ranks playback capture, then the AA channel, then the
 * visualizer, each gated by its hold window and by how long capture has been quiet, and otherwise
 * keeps the previous pick. wantsVisualizer and visualizerSilent tell the caller when to start or
 * drop the visualizer feed.
 */
package br.com.albeto.accessory.music

import kotlin.math.max

class MusicSourceSelector(
    private val aaHoldMs: Long = 1_500L,
    private val captureQuietMs: Long = 1_000L,
    private val fallbackQuietMs: Long = 3_000L,
    private val visualizerHoldMs: Long = 1_500L,
) {
    private var lastCaptureSignalAt: Long? = null
    private var lastAaSignalAt: Long? = null
    private var lastVisualizerSignalAt: Long? = null
    private var startedAt: Long? = null
    private var visualizerSince: Long? = null
    /**
     * Starting pick, returned by current until some source qualifies.
     */
    private var selected: MusicSource = MusicSource.PLAYBACK_CAPTURE

    fun onCapture(rms: Double, nowMs: Long) {
        startedAt = startedAt ?: nowMs
        if (rms >= MusicLightEngine.SILENCE_RMS) lastCaptureSignalAt = nowMs
    }

    fun onAa(rms: Double, nowMs: Long) {
        startedAt = startedAt ?: nowMs
        if (rms >= MusicLightEngine.SILENCE_RMS) lastAaSignalAt = nowMs
    }

    fun onVisualizer(rms: Double, nowMs: Long) {
        startedAt = startedAt ?: nowMs
        visualizerSince = visualizerSince ?: nowMs
        if (rms >= MusicLightEngine.SILENCE_RMS) lastVisualizerSignalAt = nowMs
    }

    fun onVisualizerStarted(nowMs: Long) {
        visualizerSince = visualizerSince ?: nowMs
    }

    fun current(nowMs: Long): MusicSource {
        val captureReady = lastCaptureSignalAt?.let { nowMs - it < captureQuietMs } == true
        // Capture counts as ready below captureQuietMs while AA needs at least that much capture
        // quiet. With the defaults, a capture signal at 0 and an AA signal at 1200 make
        // current(1500) return AA_CHANNEL.
        val aaReady = aaLive(nowMs) && captureQuietFor(nowMs) >= captureQuietMs
        val visualizerReady = lastVisualizerSignalAt?.let {
            nowMs - it <= visualizerHoldMs
        } == true && captureQuietFor(nowMs) >= fallbackQuietMs

        val chosen = when {
            captureReady -> MusicSource.PLAYBACK_CAPTURE
            aaReady -> MusicSource.AA_CHANNEL
            visualizerReady -> MusicSource.VISUALIZER
            else -> selected
        }
        selected = chosen
        return chosen
    }

    fun silentForMs(nowMs: Long): Long {
        val latest = listOfNotNull(startedAt, lastCaptureSignalAt, lastAaSignalAt, lastVisualizerSignalAt).maxOrNull()
        // Zero before any feed call, and never negative for an earlier nowMs.
        return if (latest == null) 0L else max(0L, nowMs - latest)
    }

    fun wantsVisualizer(nowMs: Long, musicActive: Boolean): Boolean =
        musicActive && !aaLive(nowMs) && captureQuietFor(nowMs) >= fallbackQuietMs

    fun visualizerSilent(nowMs: Long): Boolean =
        visualizerSince?.let { since ->
            nowMs - (lastVisualizerSignalAt ?: since) >= fallbackQuietMs
        } == true

    private fun aaLive(nowMs: Long): Boolean =
        lastAaSignalAt?.let { nowMs - it <= aaHoldMs } == true

    private fun captureQuietFor(nowMs: Long): Long {
        // With no capture signal yet, quiet time counts from the first feed call, or is zero
        // before any.
        val since = lastCaptureSignalAt ?: startedAt ?: nowMs
        return nowMs - since
    }
}
