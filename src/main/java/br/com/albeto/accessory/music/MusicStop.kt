package br.com.albeto.accessory.music

/** Why a music session stops on its own. */
enum class MusicStop(val reason: String) {
    /** No light was connected for longer than the grace period. */
    NO_DEVICES("no_devices"),

    /** The stream was silent for longer than the watchdog tolerates. */
    SILENCE("silence"),
}
