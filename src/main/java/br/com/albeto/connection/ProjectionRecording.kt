package br.com.albeto.connection

/**
 * Pure decision for automatic recording tied to the connection lifecycle. The
 * service calls these at the lifecycle edges, but the rule lives here so it is
 * testable.
 */
object ProjectionRecording {
    /** Origin of recordings started automatically by projection. */
    const val ORIGIN = "dash"

    /**
     * Should a ride be finalized when the connection stops? Only when its
     * origin is [ORIGIN]. A manually started recording keeps running.
     */
    @JvmStatic
    fun shouldFinish(rideOrigin: String?): Boolean = rideOrigin == ORIGIN

    /**
     * Should projection start a dash ride? Only when nothing is being recorded
     * and [projectionByAuto] is false.
     */
    @JvmStatic
    fun shouldStart(recording: Boolean, projectionByAuto: Boolean): Boolean =
        !recording && !projectionByAuto
}
