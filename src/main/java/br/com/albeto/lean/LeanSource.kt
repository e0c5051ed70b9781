package br.com.albeto.lean

import kotlin.jvm.JvmStatic

/**
 * Source of the lean reading. Sensor-based options fall back to GPS when no
 * phone sensor is available.
 */
enum class LeanSource(val id: String) {
    /**
     * Ids are matched exactly by fromId, so a renamed or misspelled id resolves to GPS.
     */
    GPS("gps"),
    POCKET("pocket"),
    MOUNTED("mounted");

    /**
     * Any new non-GPS entry counts as sensor-based, so effective() falls back to GPS for it when
     * no sensor is available.
     */
    val usesSensor: Boolean get() = this != GPS

    /** The sensor mode for this source, or null for GPS. */
    val sensorMode: SensorMode?
        get() = when (this) {
            GPS -> null
            POCKET -> SensorMode.POCKET
            MOUNTED -> SensorMode.MOUNTED
        }

    companion object {
        /** Unknown or null ids map to [GPS]. */
        @JvmStatic
        fun fromId(id: String?): LeanSource = entries.find { it.id == id } ?: GPS

        /** The source actually used given availability of a phone sensor. */
        @JvmStatic
        fun effective(chosen: LeanSource, sensorAvailable: Boolean): LeanSource =
            if (chosen.usesSensor && !sensorAvailable) GPS else chosen
    }
}
