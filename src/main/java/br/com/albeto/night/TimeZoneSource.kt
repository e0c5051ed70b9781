package br.com.albeto.night

/**
 * The only thing [Sun] needs from a time zone: its offset from UTC at a
 * given instant.
 */
fun interface TimeZoneSource {
    /** Milliseconds to add to `epochMs` to get the local time (UTC: 0). */
    fun offsetMs(epochMs: Long): Long

    companion object {
        const val MS_PER_HOUR = 3_600_000L

        /** Fixed zone UTC: constant offset 0. */
        val UTC: TimeZoneSource = TimeZoneSource { 0L }

        /** Fixed offset of [hours] hours. */
        fun fixed(hours: Int): TimeZoneSource = TimeZoneSource { hours * MS_PER_HOUR }
    }
}
