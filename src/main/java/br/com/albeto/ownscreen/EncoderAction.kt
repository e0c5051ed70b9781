package br.com.albeto.ownscreen

/** What to do with a hardware encoder that failed. */
enum class EncoderAction {
    /** Foregrounded: rebuild it now. */
    REBUILD,

    /** Backgrounded: wait for the foreground. */
    HOLD,
}
