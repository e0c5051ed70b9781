package com.albeto.bikelink.platform

/**
 * Wall-clock access for the transport/pairing layers.
 */
interface WallClock {
    /** Milliseconds since the Unix epoch in UTC. */
    fun epochMillis(): Long

    /** Identifier of the host time zone. */
    fun zoneId(): String

    /** The host zone's UTC offset, in milliseconds. */
    fun utcOffsetMillis(): Int

    /** The host zone's year/month/day/time for [epochMillis]. */
    fun localTime(epochMillis: Long): LocalTimestamp

    /** The host zone's year/month/day/time for now. */
    fun localNow(): LocalTimestamp = localTime(epochMillis())
}
