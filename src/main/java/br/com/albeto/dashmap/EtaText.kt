package br.com.albeto.dashmap

import br.com.albeto.night.TimeZoneSource
import kotlin.math.roundToLong

/**
 * The arrival for the line: remaining time, the wall-clock instant for
 * arriving, and how long the whole trip is.
 */
object EtaText {

    private const val DAY_MS = 86_400_000L

    /**
     * Seconds left: the route's own duration scaled by the share of its
     * length still ahead of the rider.
     */
    fun remainingSeconds(routeSeconds: Double, routeLengthM: Double, remainingM: Double): Long {
        // A zero-length route, or a duration that is NaN or not positive, gives 0 rather than
        // dividing by zero.
        if (routeLengthM <= 0.0 || routeSeconds.isNaN() || routeSeconds <= 0.0) return 0L
        // 3600 s over 10 000 m with 2500 m left gives 900 s. A remainder beyond the route length
        // counts as the whole route.
        val fraction = (remainingM / routeLengthM).coerceIn(0.0, 1.0)
        return (routeSeconds * fraction).roundToLong()
    }

    /** The clock time for arriving, from the viewer zone: "14:07". */
    fun arrivalClock(wallMs: Long, remainingSeconds: Long, zone: TimeZoneSource): String {
        val arrivalWall = wallMs + remainingSeconds * 1000L
        val local = arrivalWall + zone.offsetMs(arrivalWall)
        // Adding a day before the second modulo keeps instants before the epoch in 0..1439
        // minutes.
        val minutes = (((local % DAY_MS) + DAY_MS) % DAY_MS / 60_000L).toInt()
        return "${two(minutes / 60)}:${two(minutes % 60)}"
    }

    /**
     * How long the whole trip is: "25 min", "1 h 07".
     */
    fun duration(seconds: Long): String {
        // Rounds up to a whole minute, never below one: 0 s gives "1 min", 4020 s gives "1 h 07".
        val minutes = ((seconds.coerceAtLeast(0L) + 59L) / 60L).coerceAtLeast(1L)
        return if (minutes < 60L) "$minutes min"
        else "${minutes / 60L} h ${two((minutes % 60L).toInt())}"
    }

    private fun two(n: Int) = n.toString().padStart(2, '0')
}
