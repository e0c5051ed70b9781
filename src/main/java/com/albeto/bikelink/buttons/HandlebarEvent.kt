/*
 * Events built from media commands: arrow moves, or Enter with a press count.
 */
package com.albeto.bikelink.buttons

sealed class HandlebarEvent {
    data object ArrowDown : HandlebarEvent()
    data object ArrowUp : HandlebarEvent()
    data class Enter(val count: Int) : HandlebarEvent()
}
