/*
 * Five summary states; RainOutlook.wet treats RAIN_LATER, RAINING_STOPS and RAINING_ON as wet.
 */
package br.com.albeto.weather

enum class RainState { DRY_TODAY, DRY_UNTIL, RAIN_LATER, RAINING_STOPS, RAINING_ON }
