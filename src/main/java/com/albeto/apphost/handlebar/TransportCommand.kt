package com.albeto.apphost.handlebar

/**
 * The transport callbacks this app answers.
 */
enum class TransportCommand {
    PLAY,
    PAUSE,
    SKIP_TO_NEXT,
    SKIP_TO_PREVIOUS,
    /**
     * KeyRules.fallbackFor maps these two to null, so they yield no command.
     */
    FAST_FORWARD,
    REWIND,
}
