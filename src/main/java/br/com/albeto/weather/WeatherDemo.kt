/*
 * Chooses between real, absent or sample weather from an optional text value. It also supplies a
 * fixed WeatherDisplay that needs no network, with bars shaped like those outlook produces.
 */
package br.com.albeto.weather

import kotlin.jvm.JvmStatic

// Weather demo-mode resolution as a pure function of a text value: null is
// the real weather, "off" is none, anything else the fixed sample.
object WeatherDemo {
    @JvmStatic
    fun mode(text: String?): WeatherDemoMode = when (text?.trim()?.lowercase()) {
        null -> WeatherDemoMode.REAL
        "off" -> WeatherDemoMode.NONE
        else -> WeatherDemoMode.SAMPLE  // any other non-null value
    }

    // A fixed reading: partly cloudy, day, rain chance around 14 h, max/min
    // present.
    @JvmStatic
    val sample: WeatherDisplay = WeatherDisplay(
        "22°",
        WeatherCondition.PARTLY_CLOUDY,
        true,
        RainOutlook(
            state = RainState.RAIN_LATER,
            headline = "Chove às 14h",
            detail = "70% de chance",
            bars = (0 until 12).map { i ->
                // hours 14h..17h wet, with a rising chance
                val wet = i in 3..6
                // Bar i covers hour 11+i, so i=3 is 14h at 40% and i=6 is 17h at 70%. All other
                // bars are dry at 5%.
                ForecastBar(
                    hour = (11 + i) % 24,
                    probability = if (wet) 40 + (i - 3) * 10 else 5,
                    level = if (wet) RainLevel.RAIN else RainLevel.DRY,
                )
            },
            compact = "Chuva às 14h",
        ),
        "24°",
        "15°",
    )
}
