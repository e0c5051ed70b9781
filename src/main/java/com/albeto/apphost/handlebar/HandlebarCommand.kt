/*
 * Values KeyRules maps key codes and transport callbacks onto, for HandlebarCaptureHost.onCommand.
 */
package com.albeto.apphost.handlebar

/**
 * The host's transport vocabulary.
 */
enum class HandlebarCommand {
    PAUSE,
    PLAY,
    PLAY_PAUSE,
    HEADSET_HOOK,
    NEXT_TRACK,
    PREVIOUS_TRACK,
    /**
     * Only raw key codes yield these two; fallbackFor returns null for transport seeks.
     */
    FAST_FORWARD,
    REWIND,
}
