/*
 * Supplies wall-clock time from the system clock and converts epoch milliseconds to local calendar
 * fields in one fixed zone, the system default unless given.
 */
package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.LocalTimestamp
import com.albeto.bikelink.platform.WallClock
import java.time.Instant
import java.time.ZoneId

class JvmWallClock(
    private val zone: ZoneId = ZoneId.systemDefault(),
) : WallClock {
    override fun epochMillis(): Long = System.currentTimeMillis()

    override fun localTime(epochMillis: Long): LocalTimestamp {
        val t = Instant.ofEpochMilli(epochMillis).atZone(zone)
        // Millis truncates nanoseconds, so 123,999,999 ns gives 123.
        return LocalTimestamp(
            year = t.year,
            month = t.monthValue,
            day = t.dayOfMonth,
            hour = t.hour,
            minute = t.minute,
            second = t.second,
            millis = t.nano / 1_000_000,
        )
    }

    /**
     * Offset in effect right now, in milliseconds, so +05:30 gives 19,800,000.
     */
    override fun utcOffsetMillis(): Int =
        zone.rules.getOffset(Instant.now()).totalSeconds * 1000

    override fun zoneId(): String = zone.id
}
