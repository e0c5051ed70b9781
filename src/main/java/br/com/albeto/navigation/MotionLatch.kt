package br.com.albeto.navigation

/**
 * "Is the bike moving?" without flicker: one reading at riding speed sets [moving] at once, but
 * it clears only after the speed has stayed below [MOVING_KMH] (or unknown) for [stoppedAfterMs].
 * A stop at a traffic light or a GPS gap therefore does not flip what depends on it.
 */
class MotionLatch(private val stoppedAfterMs: Long = DEFAULT_STOPPED_AFTER_MS) {

    /** True from the first reading at riding speed until the stop has lasted [stoppedAfterMs]. */
    var moving: Boolean = false
        private set

    /** Start of the current run of slow or missing readings; null while riding. */
    private var slowSinceMs: Long? = null

    /**
     * Feeds one reading ([speedKmh] may be NaN when there is none) and returns [moving]. NaN fails
     * the comparison, so a missing speed counts as a slow one.
     */
    fun update(speedKmh: Float, nowMs: Long): Boolean {
        if (speedKmh >= MOVING_KMH) {
            moving = true
            slowSinceMs = null
        } else {
            val since = slowSinceMs ?: nowMs.also { slowSinceMs = it }
            if (nowMs - since >= stoppedAfterMs) moving = false
        }
        return moving
    }

    companion object {
        /** Walking pace and GPS drift stay below this; riding is above it. */
        const val MOVING_KMH = 5f

        /** Long enough to ride through a traffic light without the state flipping. */
        const val DEFAULT_STOPPED_AFTER_MS = 10_000L
    }
}
