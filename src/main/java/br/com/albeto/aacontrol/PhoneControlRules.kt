package br.com.albeto.aacontrol

/**
 * The pure safety decisions of the phone control, kept free of Android classes
 * so they can be unit-tested.
 */
object PhoneControlRules {
    const val STOPPED_AFTER_MS = 3_000L

    /** Oldest picture a SELECT may act on. */
    const val FRESH_PICTURE_MS = 2_000L

    const val OPEN_FOR_MS = 4_000L

    /**
     * The key gate: refuse while moving or without a live session, refuse a
     * focus key in touch mode, and refuse SELECT on a stale picture.
     */
    fun keyRefusal(
        key: PhoneControlKey,
        moving: Boolean,
        sessionReady: Boolean,
        touchMode: Boolean,
        msSincePicture: Long,
    ): PhoneControlRefusal? = when {
        // MOVING wins over every other refusal, then NO_SESSION. A moving bike without a session
        // reports MOVING.
        moving -> PhoneControlRefusal.MOVING
        !sessionReady -> PhoneControlRefusal.NO_SESSION
        // This is checked before staleness, so a SELECT in touch mode reports NO_FOCUS. A picture
        // exactly FRESH_PICTURE_MS old still passes.
        key.needsFocus && touchMode -> PhoneControlRefusal.NO_FOCUS
        // SELECT only: it acts on what is painted, so a picture older than
        // FRESH_PICTURE_MS is refused.
        key == PhoneControlKey.SELECT &&
            msSincePicture > FRESH_PICTURE_MS -> PhoneControlRefusal.STALE_PICTURE
        else -> null
    }

    /** The tap gate: not moving, a live session, and touch mode. */
    fun touchRefusal(
        moving: Boolean,
        sessionReady: Boolean,
        touchMode: Boolean,
    ): PhoneControlRefusal? = when {
        moving -> PhoneControlRefusal.MOVING
        !sessionReady -> PhoneControlRefusal.NO_SESSION
        // Touch mode is checked last, after the same MOVING and NO_SESSION order as keys.
        !touchMode -> PhoneControlRefusal.NO_TOUCH
        else -> null
    }

    /** Whether a touch may be announced: the setting is on and not in navigate mode. */
    fun announceTouch(settingOn: Boolean, navigateMode: Boolean): Boolean =
        settingOn && !navigateMode
}
