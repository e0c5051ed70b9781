/*
 * Turns an open-meteo forecast into the app's weather glance and sets the fetch timing. url builds
 * the request for a coordinate pair; parse pulls the current reading, the hourly rain series and
 * today's max/min out of the response text into a WeatherNow. display then formats that into a
 * WeatherDisplay, and outlook picks one of five rain states from the hourly series using isWet and
 * level. retryDelayMs, isFresh and refreshOnNetwork hold the refresh rules: a fixed period after a
 * success, a stepped backoff after failures, and a three-hour staleness limit.
 */
package br.com.albeto.weather

import br.com.albeto.common.GeoCoords
import kotlin.math.roundToInt

object Weather {
    const val REFRESH_MS = 30L * 60L * 1000L  // normal refresh period
    const val MAX_AGE_MS = 3L * 60L * 60L * 1000L // readings older than this are stale
    const val HEAVY_MM = 2.5 // precipitation_mm ≥ this reads as heavy rain
    const val FORECAST_HOURS = 24 // hours of hourly data requested
    const val GRID_DEG = 0.05

    // Failed-fetch retry backoff, starting at 15 s; past the last step it
    // stays at the last step
    private val RETRY_STEPS_MS = longArrayOf(15_000L, 30_000L, 60_000L, 120_000L, 300_000L)
    /**
     * Zero or fewer failures gives the normal 30-minute period. Otherwise failure n uses step n-1,
     * so 1 → 15 s and 3 → 60 s, and 6 or more stays at 300 s.
     */
    fun retryDelayMs(failures: Int): Long =
        if (failures <= 0) REFRESH_MS
        else RETRY_STEPS_MS.getOrElse(failures - 1) { RETRY_STEPS_MS.last() }

    fun roundCoord(v: Double): Double = GeoCoords.round(v)

    /** Open-Meteo's forecast endpoint. A setting so a run can point it at a server on this machine
     *  (system property `albeto.openmeteo.url`, or set it); the default is the public service. */
    var baseUrl: String = System.getProperty("albeto.openmeteo.url") ?: "https://api.open-meteo.com/v1/forecast"

    fun url(lat: Double, lon: Double): String {
        // require throws IllegalArgumentException before any URL is built, so callers must pass
        // coordinates that GeoCoords accepts.
        require(GeoCoords.isValid(lat, lon)) { "invalid coordinates" }
        return "$baseUrl?latitude=${GeoCoords.format(lat)}" +
            "&longitude=${GeoCoords.format(lon)}" +
            "&current=temperature_2m,weather_code,is_day" +
            "&hourly=precipitation_probability,precipitation" +
            "&daily=temperature_2m_max,temperature_2m_min&forecast_hours=$FORECAST_HOURS&timezone=auto"
    }

    // Minimal regex-based read of the open-meteo response; null when the
    // current block or its temperature/code is missing
    fun parse(json: String): WeatherNow? {
        // Captures everything between the braces up to the first '}', which works only while the
        // block holds no nested object. A missing block ends the parse with null.
        val current = Regex("\"current\"\\s*:\\s*\\{([^}]*)\\}").find(json)?.groupValues?.get(1)
            ?: return null
        val temperature = numberField(current, "temperature_2m") ?: return null
        val code = numberField(current, "weather_code")?.toInt() ?: return null
        // A missing is_day counts as day; any non-zero value also reads as day.
        val isDay = (numberField(current, "is_day") ?: 1.0) != 0.0
        val time = Regex("\"time\"\\s*:\\s*\"([^\"]*)\"").find(current)?.groupValues?.get(1) ?: ""
        val hourlyObj = Regex("\"hourly\"\\s*:\\s*\\{([^}]*)\\}").find(json)?.groupValues?.get(1)
        val hourly = if (hourlyObj == null) {
            emptyList()
        } else {
            // The time array sets the hour count. Probability and amount lists shorter than it, or
            // items such as null that don't parse, leave those fields null for that hour.
            val times = arrayField(hourlyObj, "time").map { it.trim().trim('"') }
            val probabilities = arrayField(hourlyObj, "precipitation_probability")
                .map { it.trim().toDoubleOrNull()?.roundToInt() }
            val amounts = arrayField(hourlyObj, "precipitation").map { it.trim().toDoubleOrNull() }
            times.indices.map { i -> RainHour(times[i], probabilities.getOrNull(i), amounts.getOrNull(i)) }
        }
        val dailyObj = Regex("\"daily\"\\s*:\\s*\\{([^}]*)\\}").find(json)?.groupValues?.get(1)
        val todayMax = dailyObj?.let { arrayField(it, "temperature_2m_max").firstOrNull() }
            ?.trim()?.toDoubleOrNull()
        val todayMin = dailyObj?.let { arrayField(it, "temperature_2m_min").firstOrNull() }
            ?.trim()?.toDoubleOrNull()
        return WeatherNow(temperature, code, isDay, time, hourly, todayMax, todayMin)
    }

    /**
     * Matches only plain decimals with an optional minus sign. Exponent forms or quoted values
     * yield null, which for temperature or code makes parse return null.
     */
    private fun numberField(obj: String, name: String): Double? =
        Regex("\"$name\"\\s*:\\s*(-?[0-9]+(?:\\.[0-9]+)?)").find(obj)?.groupValues?.get(1)?.toDoubleOrNull()

    // raw comma-separated items of a JSON array field, unparsed
    private fun arrayField(obj: String, name: String): List<String> {
        // The quote after the name keeps "precipitation" from matching
        // "precipitation_probability". The body ends at the first ']', and a blank array gives an
        // empty list.
        val body = Regex("\"$name\"\\s*:\\s*\\[([^\\]]*)\\]").find(obj)?.groupValues?.get(1)
            ?: return emptyList()
        return if (body.isBlank()) emptyList() else body.split(',')
    }

    // hours shown in the forecast strip
    const val STRIP_HOURS = 12
    // probability at/above which an hour reads as rain, and precipitation ≥
    // this counts as wet whatever the probability
    const val RAIN_THRESHOLD = 30
    const val RAIN_MM = 0.5

    /**
     * Either test is enough: 20% with 0.6 mm is wet, and 40% with no amount is wet. Missing values
     * count as 0.
     */
    fun isWet(h: RainHour): Boolean =
        (h.probability ?: 0) >= RAIN_THRESHOLD || (h.precipitationMm ?: 0.0) >= RAIN_MM

    /**
     * HEAVY needs the hour to be wet and to hold at least 2.5 mm. A 90% hour with no amount stays
     * RAIN.
     */
    fun level(h: RainHour): RainLevel = when {
        !isWet(h) -> RainLevel.DRY
        (h.precipitationMm ?: 0.0) >= HEAVY_MM -> RainLevel.HEAVY
        else -> RainLevel.RAIN
    }

    // hour-of-day label ("13h"), wrapped into 0..23
    fun hourLabel(hour: Int): String = "${((hour % 24) + 24) % 24}h"

    // The rain verdict for the glance: a headline ("Chove às 13h" /
    // "Sem chuva" / "Para às 15h" / "Chuva o dia todo"), one detail line,
    // the strip bars and a short summary
    fun outlook(w: WeatherNow): RainOutlook {
        val currentKey = hourKey(w.currentTime) // "yyyy-MM-ddTHH", day-aware
        // drop hours before the current one, comparing full date-hour keys
        val hours = w.hourly.filter { currentKey.isEmpty() || hourKey(it.time) >= currentKey }
        val slice = hours.take(STRIP_HOURS)
        // only hours with a readable hour-of-day become bars
        val bars = slice.mapNotNull { h ->
            hourOf(h.time)?.let { ForecastBar(it, (h.probability ?: 0).coerceIn(0, 100), level(h)) }
        }
        val current = hours.firstOrNull()
        // true when the first remaining hour is the current hour
        val atCurrentHour = current != null && currentKey.isNotEmpty() &&
            hourKey(current.time) == currentKey
        // Rain is "now" when the reported condition is a falling group, or when the current hour
        // itself is wet. A condition of RAIN alone still counts when the hourly series is empty.
        val precipNow = w.condition == WeatherCondition.RAIN ||
            w.condition == WeatherCondition.DRIZZLE ||
            w.condition == WeatherCondition.STORM ||
            (atCurrentHour && isWet(current!!))
        if (precipNow) {
            val laterHours = (if (atCurrentHour) hours.drop(1) else hours)
            val stopHour = laterHours.firstOrNull { !isWet(it) }?.let { hourOf(it.time) }
            if (stopHour != null) {
                val headline = "Para às ${hourLabel(stopHour)}"
                return RainOutlook(RainState.RAINING_STOPS, headline,
                    "chuva até lá", bars, headline)
            }
            // every hour that can be seen is wet
            return RainOutlook(RainState.RAINING_ON, "Chuva o dia todo",
                "sem parar", bars, "Chuva o dia todo")
        }
        // first wet hour within the strip
        val firstWet = slice.firstOrNull { isWet(it) }
        if (firstWet != null) {
            val prob = (firstWet.probability ?: 0).coerceIn(0, 100)
            val rainLevel = level(firstWet)
            // HEAVY with a known probability of 70 gives "forte · 70%"; without a probability, a
            // wet hour can only come from the amount rule.
            val line = when {
                rainLevel == RainLevel.HEAVY && firstWet.probability != null -> "forte · $prob%"
                rainLevel == RainLevel.HEAVY -> "chuva forte"
                firstWet.probability != null -> "$prob% de chance"
                else -> "chuva fraca"
            }
            // A wet hour whose time has no readable hour is labelled "0h".
            val label = hourLabel(hourOf(firstWet.time) ?: 0)
            return RainOutlook(RainState.RAIN_LATER, "Chove às $label", line, bars, "Chuva às $label")
        }
        // Today counts as dry when none of today's hours is wet and the data
        // covers the end of the day: either the strip reaches past today or
        // today's 23h is present.
        val today = w.currentTime.take(10) // local yyyy-MM-dd from the forecast
        // The date prefix ties hours to today. With no current time, every kept hour counts as
        // today and stripPastToday stays false.
        val todayHours = if (today.isEmpty()) hours else hours.filter { it.time.take(10) == today }
        val stripPastToday = today.isNotEmpty() && slice.any { it.time.take(10) != today }
        val noRainToday = todayHours.none { isWet(it) }
        val certainlyDryToday = noRainToday &&
            (stripPastToday || todayHours.any { hourOf(it.time) == 23 })
        if (certainlyDryToday) {
            return RainOutlook(RainState.DRY_TODAY, "Sem chuva", "hoje", bars,
                "Seco hoje")
        }
        // dry until the first wet hour of all kept hours, or until the hour
        // after the last kept one when none is wet
        val firstWetAll = hours.firstOrNull { isWet(it) }
        // This step is reached only when the strip holds no wet hour, so a wet hour found here
        // lies beyond it. With no wet hour and kept hours ending at 22h, cleared is 23 and the
        // line reads "até 23h". An end at 23h gives 24, which hourLabel shows as "0h".
        val cleared = firstWetAll
            ?.let { hourOf(it.time) }
            ?: hours.lastOrNull()?.let { hourOf(it.time) }?.plus(1)
            ?: return RainOutlook(RainState.DRY_TODAY, "Sem chuva", "hoje", bars, "Seco hoje")
        val through = hourLabel(cleared)
        return RainOutlook(RainState.DRY_UNTIL, "Sem chuva", "até $through", bars,
            "Seco até $through")
    }

    // hour of day from an ISO local time such as "yyyy-MM-ddTHH:mm"
    private fun hourOf(t: String): Int? = t.substringAfter('T', "").take(2).toIntOrNull()

    // date-hour key "yyyy-MM-ddTHH"
    private fun hourKey(t: String): String = t.take(13)

    // "75" → "75°" — one format for temps everywhere
    fun formatTemperature(c: Double): String = "${c.roundToInt()}°"

    // "Máx 26° · Mín 14°"; null when either side is absent.
    fun highLow(w: WeatherNow): String? {
        val hi = w.todayMaxC ?: return null
        val lo = w.todayMinC ?: return null
        return "Máx ${formatTemperature(hi)} · Mín ${formatTemperature(lo)}"
    }

    // The display model built from a WeatherNow: temperature, condition,
    // day/night, the rain outlook and the day's max/min (both or neither).
    fun display(w: WeatherNow): WeatherDisplay {
        val hi = w.todayMaxC
        val lo = w.todayMinC
        val both = hi != null && lo != null
        return WeatherDisplay(
            formatTemperature(w.temperatureC),
            w.condition,
            w.isDay,
            outlook(w),
            if (both) formatTemperature(hi!!) else null,
            if (both) formatTemperature(lo!!) else null,
        )
    }

    /**
     * The range is inclusive at both ends. A fetch time later than now gives a negative age and
     * reads as stale.
     */
    fun isFresh(fetchedAtMs: Long, nowMs: Long): Boolean =
        nowMs - fetchedAtMs in 0L..MAX_AGE_MS

    // refresh on connectivity only if waiting for it or mid-failure-streak
    fun refreshOnNetwork(waitingForNetwork: Boolean, failures: Int): Boolean =
        waitingForNetwork || failures > 0
}
