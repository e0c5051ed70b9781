package br.com.albeto.connection

/**
 * The three STOP values are final: after BikeGoneDeadline returns one, it only returns NONE.
 */
enum class BikeEvent {
    /** Nothing to tell the service. */
    NONE,
    /** Bike absent for longer than the warn window. */
    GONE,
    /** Bike is back after [GONE]. */
    BACK,
    /** Bike absent past the limit after having connected once — stop the projection. */
    STOP,
    /** Bike Wi-Fi missed repeatedly after the bike went away — ignition off, disconnect. */
    STOP_IGNITION_OFF,
    /** Never reached the dash within the initial deadline — stop to save battery. */
    STOP_NEVER_CONNECTED,
}
