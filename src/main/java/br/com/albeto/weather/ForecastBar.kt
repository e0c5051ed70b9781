/*
 * Holds one chart bar: an hour, its rain probability and RainLevel.
 */
package br.com.albeto.weather

data class ForecastBar(val hour: Int, val probability: Int, val level: RainLevel)
