/*
 * One hourly reading whose probability and precipitation may be null.
 */
package br.com.albeto.weather

data class RainHour(
    val time: String,
    val probability: Int?,
    val precipitationMm: Double? = null,
)
