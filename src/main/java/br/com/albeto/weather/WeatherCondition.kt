/*
 * Maps WMO weather codes onto a small set of condition groups. DRIZZLE, RAIN and STORM are the
 * groups that Weather.outlook counts as rain falling now.
 */
package br.com.albeto.weather

/** Condition groups for WMO weather interpretation codes. */
enum class WeatherCondition {
    CLEAR, PARTLY_CLOUDY, CLOUDY, FOG, DRIZZLE, RAIN, SNOW, STORM;

    companion object {
        /**
         * Codes outside every listed group, negative ones included, fall back to CLOUDY.
         */
        fun fromWmo(code: Int): WeatherCondition = when (code) {
            0 -> CLEAR
            1, 2 -> PARTLY_CLOUDY
            3 -> CLOUDY
            45, 48 -> FOG
            in 51..57 -> DRIZZLE
            in 61..67, in 80..82 -> RAIN
            in 71..77, 85, 86 -> SNOW
            in 95..99 -> STORM
            else -> CLOUDY
        }
    }
}
