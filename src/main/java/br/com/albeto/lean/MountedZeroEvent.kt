package br.com.albeto.lean

/**
 * Results of a mounted zero-capture attempt.
 */
sealed interface MountedZeroEvent {
    /** The capture was accepted at the given speed; [replacedDeg] is the previous value, if any. */
    data class Accepted(val speedKmh: Double, val replacedDeg: Double?) : MountedZeroEvent

    /** The saved value differs from the captured one by [diffDeg]. */
    data class SavedDiffers(val diffDeg: Double) : MountedZeroEvent

    /** The capture wasn't trusted, for the given [reason]. */
    data class NotTrusted(val reason: NotTrustedReason) : MountedZeroEvent

    /** The zero reference was refined to [totalDeg]. */
    data class Refined(val totalDeg: Double) : MountedZeroEvent
}
