package br.com.albeto.weather

/**
 * One Open-Meteo answer as read by [Weather.parse]: the current reading (°C, WMO code, day or
 * night and the local time it was taken), the hourly rain series and today's max/min when given.
 */
data class WeatherNow(
    val temperatureC: Double,
    val weatherCode: Int,
    val isDay: Boolean,
    val currentTime: String,
    val hourly: List<RainHour>,
    val todayMaxC: Double?,
    val todayMinC: Double?,
) {
    /** The WMO code grouped into what the glance draws. */
    val condition: WeatherCondition get() = WeatherCondition.fromWmo(weatherCode)
}
