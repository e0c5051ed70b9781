package br.com.albeto.night

/**
 * Day/night decision — pure logic, no Android, therefore testable on
 * the JVM. This is the same source of truth used by [MapThemeSettings]
 * on the device; the Android boundary only collects the inputs
 * ([flag], [theme], and "what is the sun right now at the phone's
 * last location").
 */
object NightRule {

    /**
     * Reads the test flag: content `"night"` forces night, `"day"` forces
     * day, absent/empty/invalid → null (let the theme decide).
     */
    fun readFlag(content: String?): Boolean? = when (content?.trim()?.lowercase()) {
        "night" -> true
        "day" -> false
        else -> null
    }

    /**
     * Day/night decision — priority: test flag > theme > sun/fallback.
     *
     * - [solarNight] answers "what is the sun right now at the last
     *   location": true night, false day, null when there is no
     *   location (then [nightWithoutLocation] answers). Deferred
     *   because it only matters in the AUTO case without a flag.
     * - [nightWithoutLocation] is the fallback (18h-6h in the device's
     *   local time zone).
     */
    fun decide(
        flag: Boolean?,
        theme: MapTheme,
        solarNight: () -> Boolean?,
        nightWithoutLocation: () -> Boolean,
    ): NightDecision {
        // Any non-null flag wins, including false (forced day).
        flag?.let { return NightDecision(it, NightSource.TEST_FLAG) }
        // Fixed themes return here without calling either lambda.
        when (theme) {
            MapTheme.LIGHT -> return NightDecision(false, NightSource.FIXED_THEME)
            MapTheme.DARK -> return NightDecision(true, NightSource.FIXED_THEME)
            MapTheme.AUTO -> {}
        }
        // Null means no location, so the hour fallback decides.
        solarNight()?.let { return NightDecision(it, NightSource.SUN) }
        return NightDecision(nightWithoutLocation(), NightSource.FIXED_HOURS)
    }
}
