package br.com.albeto.ownscreen

/**
 * Decides what happens when the hardware encoder fails: it is rebuilt right
 * away in the foreground, and held until the foreground otherwise. The
 * policy decides and the caller does.
 */
class EncoderPolicy {
    /**
     * True while a failure taken in the background is waiting to be rebuilt.
     * This is what [foregrounded] reports.
     */
    var holding: Boolean = false
        private set

    /** The encoder failed and must be built again. */
    fun hardwareFailed(foreground: Boolean): EncoderAction = if (foreground) {
        EncoderAction.REBUILD
    } else {
        // Only a background failure sets the hold. A foreground failure leaves an earlier hold in
        // place until hardwareRebuilt or reset.
        holding = true
        EncoderAction.HOLD
    }

    /** True when foregrounding must rebuild a held encoder. */
    fun foregrounded(): Boolean = holding

    /** The rebuild has happened. */
    fun hardwareRebuilt() {
        // Clears the hold, so a later foregrounded() reports false until another background
        // failure.
        holding = false
    }

    /** Back to a quiet encoder. */
    fun reset() {
        holding = false
    }

    /**
     * True when the last key frame should be repeated: there is one, and it
     * was never repeated or was last repeated at least [KEEP_REPEAT_MS] ago.
     */
    fun repeatDue(hasKeyFrame: Boolean, nowMs: Long, lastRepeatMs: Long): Boolean =
        hasKeyFrame && (lastRepeatMs == NEVER || nowMs - lastRepeatMs >= KEEP_REPEAT_MS)

    companion object {
        fun create(): EncoderPolicy = EncoderPolicy()

        // Compared before subtracting, because nowMs minus Long.MIN_VALUE would overflow.
        internal const val NEVER = Long.MIN_VALUE

        /** The repeat interval for the quiet dash. */
        const val KEEP_REPEAT_MS: Long = 1_000L
    }
}
