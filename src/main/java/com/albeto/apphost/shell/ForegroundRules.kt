package com.albeto.apphost.shell

/**
 * The foreground-service start rules.
 *
 * - The microphone foreground type is requested only when **all** microphone
 *   conditions hold; otherwise the service is promoted without it.
 */
object ForegroundRules {
    /**
     * Ordered `startForeground` service-type attempts: with microphone first
     * when allowed, then without it, then plain `connectedDevice` if that
     * differs from the previous attempt.
     */
    fun attempts(
        fineLocation: Boolean,
        recordAudio: Boolean,
        microphoneAllowed: Boolean,
    ): List<Set<ForegroundType>> {
        // Insertion order keeps CONNECTED_DEVICE first.
        val base =
            LinkedHashSet<ForegroundType>().apply {
                add(ForegroundType.CONNECTED_DEVICE)
                if (fineLocation) add(ForegroundType.LOCATION)
            }
        // Fine location with microphone allowed gives [{CD, LOC, MIC}, {CD, LOC}, {CD}]. No
        // location and no microphone gives only [{CD}].
        return ArrayList<Set<ForegroundType>>(3).apply {
            if (recordAudio && microphoneAllowed) add(base + ForegroundType.MICROPHONE)
            add(base)
            val minimal = setOf(ForegroundType.CONNECTED_DEVICE)
            // Set equality ignores order, so the minimal set is never tried twice.
            if (base != minimal) add(minimal)
        }
    }

    /**
     * Whether a start may request the microphone foreground type. All three
     * conditions are required: a real start request, not a redelivered
     * intent, not a background start.
     */
    fun microphoneAllowedForStart(
        hasRequest: Boolean,
        redelivered: Boolean,
        fromBackground: Boolean,
    ): Boolean = hasRequest && !redelivered && !fromBackground
}
