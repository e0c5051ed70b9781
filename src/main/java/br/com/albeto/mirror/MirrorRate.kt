package br.com.albeto.mirror

import kotlin.ranges.coerceIn

/**
 * The sink's encoder frame rate: planMaxFps times FPS_FACTOR, capped at MAX_FPS and, when
 * positive, at formatFps.
 */
object MirrorRate {
    const val MAX_FPS = 30
    const val FPS_FACTOR = 3

    /**
     * fps(20, 0) is 30, since 60 is capped and a zero format rate is no cap; fps(0, 24) is 1.
     */
    fun fps(planMaxFps: Int, formatFps: Int): Int =
        (planMaxFps * FPS_FACTOR).coerceIn(1, minOf(MAX_FPS, formatFps.takeIf { it > 0 } ?: MAX_FPS))
}
