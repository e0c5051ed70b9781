package br.com.albeto.weather

/**
 * The three outcomes of WeatherDemo.mode, one for each kind of input text.
 */
enum class WeatherDemoMode {
    REAL,    // no value — the real weather
    NONE,    // "off"
    SAMPLE,  // any other non-null value — the fixed sample
}
