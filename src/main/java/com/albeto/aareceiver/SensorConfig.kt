package com.albeto.aareceiver

/**
 * SENSOR service channel configuration.
 */
data class SensorConfig(
    val channel: Int = 1,
    /** Sensor types advertised on the sensor channel. */
    val types: List<Int> = listOf(SENSOR_DRIVING_STATUS, SENSOR_NIGHT),
    /** Driving status sent with the driving-status sensor event. */
    val drivingStatus: Int = 0,
    /** Initial night state sent with the night-mode sensor event. */
    val initialNight: Boolean = false,
) {
    /**
     * Default [types] advertises both ids below; [drivingStatus] and [initialNight] are sent with
     * the matching sensor events.
     */
    companion object {
        const val SENSOR_DRIVING_STATUS = 13
        const val SENSOR_NIGHT = 10
    }
}
