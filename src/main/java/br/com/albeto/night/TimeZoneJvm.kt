package br.com.albeto.night

import java.util.TimeZone

/**
 * Boundary to `java.util.TimeZone`: the offset from UTC at each instant,
 * daylight saving included.
 */
fun TimeZone.asTimeZoneSource(): TimeZoneSource =
    TimeZoneSource { epochMs -> getOffset(epochMs).toLong() }
