package br.com.albeto.projection.profile

/**
 * The mark that sits ahead of a value on the strip; [NONE] for no mark.
 */
enum class RailIcon { NONE, STOPWATCH, ROUTE, THERMOMETER, SUNSET, SUNRISE, COMPASS, MOUNTAIN, GAUGE, DROP }
