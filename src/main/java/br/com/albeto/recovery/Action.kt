package br.com.albeto.recovery

/** What the watchdog tells the runtime to do. */
enum class Action {
    /** Nothing. */
    NONE,

    /** Ask for a keyframe. */
    REQUEST_KEYFRAME,

    /** Restart the Android Auto session. */
    RESTART_AA,

    /** Restart the bike side of the projection. */
    RESTART_BIKE,

    /** Give up: stop escalating. */
    GIVE_UP,
}
