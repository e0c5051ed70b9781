package br.com.albeto.night

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise/sunset and day/night.
 *
 * Pure logic, no Android: it receives `now`, latitude/longitude and a
 * [TimeZoneSource] as data, so it is testable on the JVM with fixed
 * sources. On the device, the boundary is:
 * `val zone = TimeZone.getDefault()` followed by
 * `Sun.isNight(now, lat, lon, zone.asTimeZoneSource())`.
 */
object Sun {

    /**
     * Is it night at `(nowMs, lat, lon)` in [timeZone]? Null or invalid
     * coordinates fall back to [isNightWithoutLocation].
     */
    fun isNight(nowMs: Long, lat: Double?, lon: Double?, timeZone: TimeZoneSource): Boolean =
        when (val day = if (lat != null && lon != null) day(nowMs, lat, lon, timeZone) else null) {
            // For Normal, night is before sunrise or from sunset on: the sunrise instant counts as
            // day and the sunset instant as night.
            Daylight.AlwaysNight -> true
            Daylight.AlwaysDay -> false
            is Daylight.Normal -> nowMs < day.sunriseMs || nowMs >= day.sunsetMs
            null -> isNightWithoutLocation(nowMs, timeZone)
        }

    /**
     * Fallback without location: `18h-6h` in the local time of [timeZone].
     */
    fun isNightWithoutLocation(nowMs: Long, timeZone: TimeZoneSource): Boolean {
        // mod keeps the result in 0 until MS_PER_DAY for negative local times. Example: nowMs 0
        // with offset -3h gives -10_800_000, which becomes 75_600_000, hour 21, so night.
        val hour = ((nowMs + timeZone.offsetMs(nowMs)).mod(MS_PER_DAY) / TimeZoneSource.MS_PER_HOUR).toInt()
        return hour >= NIGHT_HOUR_NO_LOCATION || hour < DAY_HOUR_NO_LOCATION
    }

    /**
     * Sunrise/sunset (epoch ms) for the local date of `nowMs` in [timeZone]
     * at `(lat, lon)` — `null` for invalid coordinates.
     */
    fun day(nowMs: Long, lat: Double, lon: Double, timeZone: TimeZoneSource): Daylight? {
        if (!validCoordinate(lat, lon)) return null // "without location" (see isNight).
        val local = nowMs + timeZone.offsetMs(nowMs) // local wall-clock ms
        // floorDiv maps instants before the epoch to the previous day, not toward zero.
        val days = local.floorDiv(MS_PER_DAY) // epoch-local days
        val year = yearOfDay(days)
        val doy = (days - daysSinceEpoch(year, 1, 1) + 1).toInt()
        // 365 or 366, so g spans one full turn over the year.
        val yearLen = (daysSinceEpoch(year + 1, 1, 1) - daysSinceEpoch(year, 1, 1)).toInt()
        // UTC midnight of the local calendar date. The sunrise/sunset minutes below are minutes
        // after UTC midnight, so adding them gives epoch instants without reapplying the offset.
        val dateMs = days * MS_PER_DAY

        // Fractional year in radians, taken at the start of the day.
        val g = 2 * PI / yearLen * (doy - 1)
        val eqTimeMin = 229.18 * (
            0.000075 +
                0.001868 * cos(g) - 0.032077 * sin(g) -
                0.014615 * cos(2 * g) - 0.040849 * sin(2 * g)
            )
        // Solar declination, in radians.
        val decl = (
            0.006918 -
                0.399912 * cos(g) + 0.070257 * sin(g) -
                0.006758 * cos(2 * g) + 0.000907 * sin(2 * g) -
                0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
            )

        val latRad = radians(lat)
        val cosHA = cos(radians(OFFICIAL_ZENITH_DEG)) / (cos(latRad) * cos(decl)) -
            tan(latRad) * tan(decl)
        // Above 1, the sun never climbs to the official zenith that day; below -1, it never sinks
        // to it.
        if (cosHA > 1) return Daylight.AlwaysNight
        if (cosHA < -1) return Daylight.AlwaysDay

        val hourAngle = acos(cosHA) * 180 / PI // degrees
        // Longitude is positive east, at 4 minutes per degree. Example: lon 0, hour angle 90°, no
        // equation of time gives sunrise 360 min (06:00 UTC) and sunset 1080 min (18:00 UTC).
        val sunriseMin = 720 - 4 * (lon + hourAngle) - eqTimeMin
        val sunsetMin = 720 - 4 * (lon - hourAngle) - eqTimeMin
        return Daylight.Normal(
            sunriseMs = dateMs + (sunriseMin * 60_000.0).toLong(),
            sunsetMs = dateMs + (sunsetMin * 60_000.0).toLong(),
        )
    }

    sealed class Daylight {
        /** Normal day: `sunriseMs < sunsetMs` (ms since epoch). */
        data class Normal(val sunriseMs: Long, val sunsetMs: Long) : Daylight()
        object AlwaysNight : Daylight()
        object AlwaysDay : Daylight()
    }

    /** Zenith of official sunrise/sunset (0.833° = solar disk radius + refraction). */
    private const val OFFICIAL_ZENITH_DEG = 90.833

    const val NIGHT_HOUR_NO_LOCATION = 18
    const val DAY_HOUR_NO_LOCATION = 6
    private const val MS_PER_DAY = 86_400_000L

    /**
     * Epoch-days (day 0 = 1970-01-01) → Gregorian year, integer arithmetic
     * over eras of 400 years counted from March.
     */
    internal fun yearOfDay(days: Long): Int {
        val total = days + 719_468 // days since 0000-03-01
        val era = total.floorDiv(146_097L)
        // 146_097 days is one 400-year Gregorian era.
        val dayOfEra = total - era * 146_097L // 0..146096
        val yearOfEra = (
            dayOfEra -
                dayOfEra / 1460 +
                dayOfEra / 36_524 -
                dayOfEra / 146_096
            ) / 365
        var year = era * 400 + yearOfEra
        val month = (5 * (dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)) + 2) / 153
        // The month index counts from March, so 10 and 11 are January and February.
        if (month >= 10) year++ // January/February belong to the next calendar year
        return year.toInt()
    }

    /**
     * `(year, month, day)` → epoch-days (day 0 = 1970-01-01).
     */
    internal fun daysSinceEpoch(year: Int, month: Int, day: Int): Long {
        // January and February count in the previous year, so the leap day falls at the end of the
        // shifted year.
        val y = (if (month <= 2) year - 1 else year).toLong()
        val era = y.floorDiv(400L)
        val yearOfEra = y - era * 400
        val monthPrime = (if (month > 2) month - 3 else month + 9).toLong()
        val dayOfYear = (153 * monthPrime + 2) / 5 + day - 1 // 0..365
        val dayOfEra = 365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
        // Example: 1970-01-01 gives y 1969, era 4, yearOfEra 369, dayOfYear 306, dayOfEra 135080;
        // 4*146097 + 135080 - 719468 = 0.
        return era * 146_097 + dayOfEra - 719_468
    }

    private fun validCoordinate(lat: Double, lon: Double) =
        !lat.isNaN() && !lon.isNaN() && lat in -90.0..90.0 && lon in -180.0..180.0

    private fun radians(deg: Double) = deg * PI / 180.0
}
