/*
 * Three levels that tag a ForecastBar, declared as DRY, RAIN, HEAVY.
 */
package br.com.albeto.weather

enum class RainLevel { DRY, RAIN, HEAVY }
