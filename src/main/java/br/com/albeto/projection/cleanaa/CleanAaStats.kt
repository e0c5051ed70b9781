package br.com.albeto.projection.cleanaa

import com.albeto.aareceiver.ReceiverConfig

/**
 * Counts what the phone sends, per channel, between two [line] calls. When video
 * never appears, the line shows whether anything arrived at all and whether pings
 * were answered.
 */
class CleanAaStats(private val nowMs: () -> Long) {
    /**
     * Per-window counts: cleared by every line() and begin().
     */
    private var video = 0
    private var audio = 0
    private var control = 0
    private var pingAnswers = 0
    private var nav = 0
    private var other = 0
    /**
     * lastVideoMs and answeredPings outlive windows, so only begin() clears them.
     */
    private var lastVideoMs: Long? = null
    private var windowStartMs = 0L
    private var answeredPings = false
    /**
     * -1 stands for a channel the config does not have.
     */
    private var videoChannel = -1
    private var audioChannel = -1
    private var navChannel = -1

    @get:Synchronized
    val pingsAnswered: Boolean get() = answeredPings

    @Synchronized
    fun begin(config: ReceiverConfig) {
        videoChannel = config.video.channel
        audioChannel = config.audioSink?.channel ?: -1
        navChannel = config.navigation?.channel ?: -1
        lastVideoMs = null
        answeredPings = false
        clearWindow()
    }

    @Synchronized
    fun onMessage(channel: Int, type: Int) {
        // Only types 0 and 1 are media; any other type on the video or audio channel counts as
        // control.
        val media = type == 0 || type == 1
        when {
            channel == 0 -> {
                control++
                if (type == 0xC) {
                    pingAnswers++
                    answeredPings = true
                }
            }
            // Checked before the video and audio channels, so these types are never counted as
            // media. 0 and 1 lie outside 0x02..0x1A.
            type in SERVICE_CONTROL_TYPES -> control++
            channel == videoChannel -> if (media) { video++; lastVideoMs = nowMs() } else control++
            channel == audioChannel -> if (media) audio++ else control++
            channel == navChannel -> nav++
            else -> other++
        }
    }

    /** The line for one window. Counts since the previous line, then resets. */
    @Synchronized
    fun line(): String {
        val now = nowMs()
        // Rounded to the nearest second, so 1499 ms gives 1 s and 1500 ms gives 2 s. Never
        // negative if the clock steps back.
        val seconds = ((now - windowStartMs + 500) / 1000).coerceAtLeast(0)
        val lastVideo = lastVideoMs
        val since = if (lastVideo == null) "never" else "${(now - lastVideo) / 1000} s ago"
        val out = "$RECEIVED${seconds} s: video $video, audio $audio, control $control " +
            "($pingAnswers ping answers), nav $nav, other $other; last video $since"
        // The line is built before the reset, so it reports the window that just ended.
        clearWindow()
        return out
    }

    private fun clearWindow() {
        video = 0; audio = 0; control = 0; pingAnswers = 0; nav = 0; other = 0
        windowStartMs = nowMs()
    }

    companion object {
        const val RECEIVED = "[AA] received in "

        /** Message types counted as control on any channel, never as media. */
        private val SERVICE_CONTROL_TYPES = 0x02..0x1A
    }
}
