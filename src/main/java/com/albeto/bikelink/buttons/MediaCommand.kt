package com.albeto.bikelink.buttons

/** Media-button commands consumed by [HandlebarInterpreter]. */
enum class MediaCommand {
    /**
     * These four map to Enter presses; the remaining commands map to arrows.
     */
    PAUSE,
    PLAY,
    PLAY_PAUSE,
    HEADSET_HOOK,
    NEXT_TRACK,
    PREVIOUS_TRACK,
    FAST_FORWARD,
    REWIND,
}
