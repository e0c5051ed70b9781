package com.albeto.bikelink.platform

/**
 * Converts an epoch-millisecond instant into a civil [LocalTimestamp] at a fixed zone offset, using
 * only pure arithmetic so it is identical on every target.
 *
 * The date portion is produced with the `civil_from_days` algorithm, valid across the whole Gregorian
 * range.
 */
internal object CivilTime {
    private const val MS_PER_DAY = 86_400_000L

    fun at(epochMillis: Long, utcOffsetMillis: Long): LocalTimestamp {
        val localMillis = epochMillis + utcOffsetMillis
        // floorDiv keeps the time of day non-negative before the epoch: localMillis -1 gives day
        // -1 at 86_399_999 ms.
        val days = Math.floorDiv(localMillis, MS_PER_DAY)
        val timeOfDayMillis = (localMillis - days * MS_PER_DAY).toInt()

        // civil_from_days: shift so the era boundary falls at a year start, work out the day of the era,
        // the year within the era, and finally the day-of-year and month.
        val z = days + 719_468L
        // Eras are 400-year cycles of 146_097 days; floorDiv keeps dayOfEra non-negative before
        // year 0.
        val era = Math.floorDiv(z, 146_097L)
        val dayOfEra = z - era * 146_097L
        val yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36_524 - dayOfEra / 146_096) / 365
        val dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100)
        val monthPrime = (5 * dayOfYear + 2) / 153
        val day = (dayOfYear - (153 * monthPrime + 2) / 5 + 1).toInt()
        val month = if (monthPrime < 10) (monthPrime + 3).toInt() else (monthPrime - 9).toInt()
        // Years here start in March, so January and February belong to the next civil year.
        val year = (yearOfEra + era * 400 + if (month <= 2) 1 else 0).toInt()

        return LocalTimestamp(
            year = year,
            month = month,
            day = day,
            hour = (timeOfDayMillis / 3_600_000),
            minute = (timeOfDayMillis / 60_000 % 60),
            second = (timeOfDayMillis / 1000 % 60),
            millis = (timeOfDayMillis % 1000)
        )
    }
}
