/*
 * Decides when to fake a dash: due is true only once the flag is on, there is no canvas and
 * decoding has lasted stableMs, and any break resets the timer. settings uses a fixed size but
 * takes the rate and bitrate from the dash description.
 */
package br.com.albeto.projection.cleanvideo

import com.albeto.dashprofiles.DashDescription
import com.albeto.videohost.StreamProfile
import com.albeto.videohost.StreamSettings

class SimulatedDashRule(private val stableMs: Long = 3_000L) {

    private var decodingSinceMs = -1L

    /**
     * @return true once decoding has run for [stableMs] with the flag on and no canvas
     */
    fun due(flag: Boolean, hasCanvas: Boolean, decoding: Boolean, nowMs: Long): Boolean {
        if (!(flag && !hasCanvas && decoding)) {
            decodingSinceMs = -1L
            return false
        }
        // With the default 3000 ms, a first qualifying call at 10000 starts the timer, and due is
        // true from 13000 on.
        if (decodingSinceMs < 0L) decodingSinceMs = nowMs
        return nowMs - decodingSinceMs >= stableMs
    }

    companion object {
        // Fixed canvas and stream size of a simulated dash.
        const val CANVAS_W = 800
        const val CANVAS_H = 386

        const val STREAM_H = 384

        fun settings(dash: DashDescription): StreamSettings = StreamSettings(
            canvasWidth = CANVAS_W,
            canvasHeight = STREAM_H,
            width = CANVAS_W,
            height = CANVAS_H,
            frameRate = dash.frameRate,
            bitrateBps = dash.bitRate,
            keyFrameIntervalSeconds = dash.keyFrameIntervalSeconds,
            profile = if (dash.forcedBaseline) StreamProfile.BASELINE_3_1 else StreamProfile.ENCODER_DEFAULT,
        )
    }
}
