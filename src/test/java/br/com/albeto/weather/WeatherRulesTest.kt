/*
 * Checks the pure weather rules: WMO codes grouped into conditions, coordinates snapped into the
 * request URL, JSON parsed into WeatherNow, and the rain outlook built from hourly readings. Every
 * outlook case goes through the now helper. It fixes the clock at 10:15 and lays the readings on
 * consecutive whole hours, so each case is set only by its condition code and its wet pairs.
 */
package br.com.albeto.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the dash weather rests on: WMO grouping, the coordinate grid, parsing, rain outlook. */
class WeatherRulesTest {

    @Test
    fun wmoCodesGroupIntoConditions() {
        val groups = mapOf(
            0 to WeatherCondition.CLEAR, 2 to WeatherCondition.PARTLY_CLOUDY, 3 to WeatherCondition.CLOUDY,
            48 to WeatherCondition.FOG, 55 to WeatherCondition.DRIZZLE, 65 to WeatherCondition.RAIN,
            81 to WeatherCondition.RAIN, 86 to WeatherCondition.SNOW, 96 to WeatherCondition.STORM,
            4 to WeatherCondition.CLOUDY, -1 to WeatherCondition.CLOUDY,
        )
        // Codes 4 and -1 are not in any known group, yet both land on CLOUDY, so an unknown code,
        // negative ones included, falls back to CLOUDY.
        groups.forEach { (code, condition) -> assertEquals("code $code", condition, WeatherCondition.fromWmo(code)) }
    }

    @Test
    fun requestSnapsCoordinatesToTheGrid() {
        val url = Weather.url(-23.5614, -46.6559)
        // -23.5614 becomes -23.55 and -46.6559 becomes -46.65. Every asserted value is a multiple
        // of 0.05, and the URL prints two decimals, so 0.024 appears as 0.00.
        assertTrue(url, url.contains("?latitude=-23.55&longitude=-46.65&"))
        assertTrue(Weather.url(0.024, -0.05).contains("latitude=0.00&longitude=-0.05&"))
        assertEquals(0.2, Weather.roundCoord(0.213), 0.0)
    }

    @Test
    fun parseReadsCurrentHourlyAndDaily() {
        val now = Weather.parse(
            """{"current_units":{"time":"iso8601"},"current":{"time":"2026-12-16T21:00","temperature_2m":-1.5,""" +
                """"weather_code":71,"is_day":0},"hourly":{"time":["2026-12-16T21:00","2026-12-16T22:00"],""" +
                """"precipitation_probability":[null,40],"precipitation":[0.0]},"daily":{"temperature_2m_max":[3.2]}}""",
        )!!
        // The hourly arrays differ in length, so the missing precipitation for 22h becomes null,
        // alongside the null probability sent for 21h. is_day 0 becomes false.
        assertEquals(WeatherNow(-1.5, 71, false, "2026-12-16T21:00",
            listOf(RainHour("2026-12-16T21:00", null, 0.0), RainHour("2026-12-16T22:00", 40, null)), 3.2, null), now)
        // display leaves high null for this reading.
        assertNull(Weather.display(now).high)
        // A temperature sent as text, with no other fields, yields null rather than a partial
        // reading.
        assertNull(Weather.parse("""{"current":{"temperature_2m":"20"}}"""))
    }

    /** Hours from 10h, one reading per [wet] entry: probability %, precipitation mm. */
    private fun now(code: Int, vararg wet: Pair<Int, Double>, first: Int = 10) = WeatherNow(
        20.0, code, true, "2026-12-16T10:15",
        wet.mapIndexed { i, (p, mm) -> RainHour("2026-12-16T%02d:00".format(first + i), p, mm) }, null, null,
    )

    @Test
    fun rainOutlook() {
        val dry = 10 to 0.0
        val later = Weather.outlook(now(2, 40 to 0.0, dry, dry, 20 to 0.6, first = 9))
        // 9h is past; 10h is the current hour, the first wet one ahead is 12h (by amount).
        assertEquals(listOf(RainState.RAIN_LATER, "Chove às 12h", "20% de chance"),
            listOf(later.state, later.headline, later.detail))
        // The only wet hour, 11h with 3.0 mm at 70%, is described as heavy, with its chance.
        assertEquals("forte · 70%", Weather.outlook(now(2, dry, 70 to 3.0)).detail)
        // With code 61, 10h and 11h wet and 12h dry, the first dry hour ahead gives the stop time.
        val stops = Weather.outlook(now(61, 90 to 2.0, 80 to 1.0, dry))
        assertEquals(listOf(RainState.RAINING_STOPS, "Para às 12h"), listOf(stops.state, stops.headline))
        assertEquals(RainState.RAINING_ON, Weather.outlook(now(95, 90 to 2.0, 80 to 1.0)).state)
        val untilEvening = Weather.outlook(now(1, dry, dry, dry))
        // There are three dry hours, 10h to 12h. The dry spell runs to the end of the last
        // reading, so the compact text names 13h.
        assertEquals(listOf(RainState.DRY_UNTIL, "Seco até 13h"), listOf(untilEvening.state, untilEvening.compact))
        // Fourteen dry hours from 10h reach 23h and cover the rest of the day.
        assertEquals(RainState.DRY_TODAY, Weather.outlook(now(0, *Array(14) { dry })).state)
        // There is one bar per hour, each with its own level.
        assertEquals(listOf(RainLevel.DRY, RainLevel.HEAVY), Weather.outlook(now(2, dry, 70 to 3.0)).bars.map { it.level })
    }
}
