package br.com.albeto.recovery

/** Recovery state for ONE side — AA and bike recover independently. */
data class SideState(
    /** Restart attempts in the CURRENT episode; resets after a sustained run of healthy frames. */
    val attempts: Int = 0,
    /** We already asked for a keyframe in this episode — ask at most once. */
    val keyframeRequested: Boolean = false,
    /** Earliest time for the next action on this side. */
    val nextActionMs: Long = 0,
    /** Gave up after the limit: holds until the side stays healthy for [RecoveryPolicy.HEALTHY_WINDOW_MS]. */
    val gaveUp: Boolean = false,
    /**
     * Episode in progress: set when an action is taken, cleared by a healthy
     * tick. It is what distinguishes a real recovery from background noise.
     */
    val inEpisode: Boolean = false,
    /** Since when the side has been flowing continuously; the reference for the reset. */
    val healthySinceMs: Long? = null,
)
