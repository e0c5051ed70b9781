package com.albeto.apphost.handlebar

/**
 * Transport actions that can be applied to a player.
 */
enum class PlayerAction {
    /**
     * No seek actions here, unlike HandlebarCommand.
     */
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
}
