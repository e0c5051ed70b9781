/*
 * Holds the latest readings pushed through setter methods in private mutable fields, and builds an
 * InstrumentScreen from them whenever screen is called. Inputs may arrive in any order, and each
 * setter overwrites only its own fields. The lost, unknown and stopped methods, and null or NaN
 * arguments, return fields to null, which screen renders as a dash or a default. Two clocks are
 * used: wall-clock ms for the clock, weather freshness and night, and monotonic ms for the lean
 * corner tracker.
 */
package br.com.albeto.instrument

import br.com.albeto.lean.CornerShadows
import br.com.albeto.lean.LastCornerTracker
import br.com.albeto.night.MapTheme
import br.com.albeto.night.NightRule
import br.com.albeto.night.Sun
import br.com.albeto.night.TimeZoneSource
import br.com.albeto.projection.profile.RailBlockContent
import br.com.albeto.projection.profile.RailBlockStyle
import br.com.albeto.projection.profile.RailCard
import br.com.albeto.projection.profile.RailCardData
import br.com.albeto.turnbyturn.render.TurnScreen
import br.com.albeto.weather.Weather
import br.com.albeto.weather.WeatherNow
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Collects lean, battery, weather, ride, fix, theme and guidance inputs
 * and turns them into an [InstrumentScreen]. Clearing an input sets it
 * back to null.
 */
class InstrumentFeed(private val zone: TimeZoneSource) {
    fun lean(monotonicMs: Long, deg: Float) {
        // A NaN reading is dropped, leaving the previous lean and the corner tracker unchanged
        // rather than clearing them as leanLost does.
        if (deg.isNaN()) return
        lean = deg
        corners.add(monotonicMs, deg)
    }

    fun leanLost() {
        lean = null
        // While lean is null, screen shows CornerShadows.NONE whatever the tracker holds.
        corners.reset()
    }

    fun battery(percent: Int, charging: Boolean) {
        // Out-of-range input is clamped, so 120 shows as 100 and -5 as 0.
        batteryPercent = percent.coerceIn(0, 100)
        this.charging = charging
    }

    fun batteryUnknown() {
        batteryPercent = null
        // charging also drops to false, so screen labels the cell Bateria rather than Carregando.
        charging = false
    }

    /** [wallMs] is wall-clock time; the freshness window is measured against it. */
    fun weather(report: WeatherNow?, wallMs: Long) {
        weather = report
        // The time is stored even when report is null; a null report leaves the outside cell
        // showing a dash.
        weatherAtMs = wallMs
    }

    fun ride(elapsedMs: Long, distanceKm: Double) {
        rideElapsedMs = elapsedMs
        rideDistanceKm = distanceKm
    }

    /** Clears the ride totals. */
    fun rideStopped() {
        rideElapsedMs = null
        rideDistanceKm = null
    }

    fun fix(lat: Double, lon: Double, bearingDeg: Float, speedKmh: Float) {
        this.lat = lat
        this.lon = lon
        // A NaN bearing or speed is stored as null, so compassPoint receives it as missing; lat
        // and lon are kept as given.
        bearing = bearingDeg.takeUnless { it.isNaN() }
        speed = speedKmh.takeUnless { it.isNaN() }
    }

    fun theme(theme: MapTheme) {
        this.theme = theme
    }

    /** Feed null to stop showing a route. */
    fun guidance(screen: TurnScreen?) {
        guidance = screen
    }

    /** Night verdict from [NightRule], using the theme and the sun at the last fix. */
    fun night(wallMs: Long): Boolean =
        NightRule.decide(
            flag = null,
            theme = theme,
            solarNight = {
                val la = lat
                val lo = lon
                if (la != null && lo != null) Sun.isNight(wallMs, la, lo, zone) else null
            },
            nightWithoutLocation = { Sun.isNightWithoutLocation(wallMs, zone) },
        ).night

    fun screen(wallMs: Long, monotonicMs: Long): InstrumentScreen {
        val zoneMs = wallMs + zone.offsetMs(wallMs)
        // The double modulo keeps the minute of day in 0..1439 even when zoneMs is negative. For
        // example, -60000 becomes 86340000, which gives 1439 (23:59).
        val minute = (((zoneMs % DAY_MS) + DAY_MS) % DAY_MS / 60_000).toInt()
        // A report counts as fresh only if its age is from zero to Weather.MAX_AGE_MS inclusive. A
        // report stamped later than wallMs has a negative age and is treated as stale.
        val fresh = weather?.takeIf { wallMs - weatherAtMs in 0L..Weather.MAX_AGE_MS }
        val outlook = fresh?.let { Weather.display(it) }
        // The !! throws if RailCard.status returns no status for these inputs.
        val rail = RailCard.status(RailCardData(minute / 60, minute % 60, batteryPercent, charging)).status!!
        // A null compass point shows a dash in the heading cell and yields headingIndex -1.
        val compassPoint = RailCard.compassPoint(bearing, speed)
        val rain = RailCard.rain(outlook?.outlook?.compact, outlook?.outlook?.bars?.firstOrNull()?.probability)
        // Lean is rounded and then clamped to ±MAX_SHOWN_DEG, so 93.6 shows 90 and -12.4 shows
        // -12.
        val shownLean = lean?.roundToInt()?.coerceIn(-MAX_SHOWN_DEG, MAX_SHOWN_DEG)
        val shadows = if (lean == null) CornerShadows.NONE else corners.shadows(monotonicMs)
        // night(wallMs) is evaluated here with the same wall time used for the clock, so both
        // reflect one instant.
        return InstrumentScreen(
            leanDeg = shownLean,
            shadows = shadows,
            clock = InstrumentCell("Hora", RailCard.clockText(minute / 60, minute % 60)),
            battery = InstrumentCell(
                label = if (charging) "Carregando" else "Bateria",
                value = rail.batteryText,
                tone = if (rail.batteryLow && !charging) InstrumentTone.WARN else InstrumentTone.NORMAL,
            ),
            outside = InstrumentCell("Lá fora", outlook?.temperature ?: "—"),
            rain = rainCell(rain, wet = outlook?.outlook?.wet == true),
            rideTime = InstrumentCell("Tempo", joined(RailCard.rideTime(rideElapsedMs))),
            rideDistance = InstrumentCell("Distância", joined(RailCard.rideDistance(rideDistanceKm))),
            heading = InstrumentCell("Rumo", compassPoint ?: "—"),
            headingIndex = compassPoint?.let { COMPASS.indexOf(it) } ?: -1,
            night = night(wallMs),
            guidance = guidance,
        )
    }

    /**
     * An empty unit leaves just the main text with no trailing space. Otherwise the two are joined
     * by one space, so 12.3 and km become "12.3 km".
     */
    private fun joined(content: RailBlockContent): String =
        if (content.unit.isEmpty()) content.main else "${content.main} ${content.unit}"

    private fun rainCell(content: RailBlockContent, wet: Boolean): InstrumentCell {
        val tone = if (wet) InstrumentTone.WARN else InstrumentTone.NORMAL
        // With LINES style, main and unit become the cell's label and value. Otherwise the label
        // is fixed as Chuva, and main and unit are joined with no space, so 40 and % give "40%".
        // Wet weather raises the tone to WARN in both cases.
        return if (content.style == RailBlockStyle.LINES) {
            InstrumentCell(content.main, content.unit, tone)
        } else {
            InstrumentCell(
                label = "Chuva",
                value = if (content.unit.isEmpty()) content.main else content.main + content.unit,
                tone = tone,
            )
        }
    }

    /**
     * Every input starts unknown: nullable fields are null, charging is false and theme is AUTO.
     * weatherAtMs starts at 0, which has no effect while weather is null.
     */
    private var lean: Float? = null
    private val corners = LastCornerTracker()
    private var batteryPercent: Int? = null
    private var charging = false
    private var weather: WeatherNow? = null
    private var weatherAtMs = 0L
    private var rideElapsedMs: Long? = null
    private var rideDistanceKm: Double? = null
    private var bearing: Float? = null
    private var speed: Float? = null
    private var lat: Double? = null
    private var lon: Double? = null
    private var theme: MapTheme = MapTheme.AUTO
    private var guidance: TurnScreen? = null

    companion object {
        /**
         * Bounds the displayed lean in both directions, so the shown value stays within -90..90.
         */
        const val MAX_SHOWN_DEG = 90
        /**
         * headingIndex is the position in this list. A compass point not found here yields -1.
         */
        private val COMPASS = listOf("N", "NE", "L", "SE", "S", "SO", "O", "NO")
        private const val DAY_MS = 86_400_000L

        /** The absolute lean in degrees, or a dash when unknown. */
        fun leanText(deg: Int?): String = deg?.let { "${abs(it)}°" } ?: "—"
    }
}
