package br.com.albeto.weather

/**
 * What the dash shows of the weather, texts already formatted ("22°"), built once per fetch by
 * [Weather.display]. [high] and [low] are both set or both null.
 */
data class WeatherDisplay(
    val temperature: String,
    val condition: WeatherCondition,
    val isDay: Boolean,
    val outlook: RainOutlook,
    val high: String?,
    val low: String?,
)
