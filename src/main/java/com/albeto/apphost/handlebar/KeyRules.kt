package com.albeto.apphost.handlebar

/**
 * Pure decision rules for hardware keys, kept free of Android framework types.
 */
object KeyRules {

    /** Map a raw key event to the app's transport vocabulary, or null if unhandled. */
    fun commandFor(keyCode: Int): HandlebarCommand? = when (keyCode) {
        KEYCODE_MEDIA_PLAY -> HandlebarCommand.PLAY
        KEYCODE_MEDIA_PAUSE -> HandlebarCommand.PAUSE
        KEYCODE_MEDIA_PLAY_PAUSE -> HandlebarCommand.PLAY_PAUSE
        KEYCODE_HEADSETHOOK -> HandlebarCommand.HEADSET_HOOK
        KEYCODE_MEDIA_NEXT -> HandlebarCommand.NEXT_TRACK
        KEYCODE_MEDIA_PREVIOUS -> HandlebarCommand.PREVIOUS_TRACK
        KEYCODE_MEDIA_FAST_FORWARD -> HandlebarCommand.FAST_FORWARD
        KEYCODE_MEDIA_REWIND -> HandlebarCommand.REWIND
        else -> null
    }

    /**
     * Which of a key event to act on: only the down edge of a single press;
     * repeats are ignored.
     */
    fun accept(press: MediaKeyPress?): HandlebarCommand? {
        // Only the down edge with repeatCount 0 passes, so a held button fires once and its up
        // edge never counts as a second press; a null press yields null.
        if (press == null || !press.isDown || press.repeatCount > 0) return null
        return commandFor(press.keyCode)
    }

    /** Map a transport callback to the app's command, or null if it has no equivalent. */
    fun fallbackFor(command: TransportCommand): HandlebarCommand? = when (command) {
        TransportCommand.PLAY -> HandlebarCommand.PLAY
        TransportCommand.PAUSE -> HandlebarCommand.PAUSE
        TransportCommand.SKIP_TO_NEXT -> HandlebarCommand.NEXT_TRACK
        TransportCommand.SKIP_TO_PREVIOUS -> HandlebarCommand.PREVIOUS_TRACK
        // Seek callbacks yield no command; FAST_FORWARD and REWIND arise only from key codes in
        // commandFor.
        TransportCommand.FAST_FORWARD, TransportCommand.REWIND -> null
    }

    /**
     * These match the Android KeyEvent key codes, kept as plain ints so the rules need no
     * framework types.
     */
    const val KEYCODE_MEDIA_REWIND = 89
    const val KEYCODE_MEDIA_FAST_FORWARD = 90
    const val KEYCODE_MEDIA_NEXT = 87
    const val KEYCODE_MEDIA_PREVIOUS = 88
    const val KEYCODE_MEDIA_PLAY_PAUSE = 85
    const val KEYCODE_MEDIA_PLAY = 126
    const val KEYCODE_MEDIA_PAUSE = 127
    const val KEYCODE_HEADSETHOOK = 79
}
