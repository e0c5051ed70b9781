package com.albeto.bikelink.media

import com.albeto.bikelink.util.u16Le
import com.albeto.bikelink.util.u32Le

/**
 * TOUCH (type 32) body. action: 1 = UP, 2 = DOWN, 3 = MOVE. x, y and
 * pointerId are uint16 LE; the timestamp is an optional uint32 LE.
 */
data class TouchEvent(
    val action: TouchAction,
    val x: Int,
    val y: Int,
    val pointerId: Int,
    val timestamp: Long,
) {
    companion object {
        fun parse(body: ByteArray): TouchEvent? {
            // Eight bytes cover action, x, y and pointerId; the timestamp needs 12, otherwise it
            // is 0.
            if (body.size < 8) return null
            val action =
                when (u16Le(body, 0)) {
                    1 -> TouchAction.UP
                    2 -> TouchAction.DOWN
                    // Any other code, including 0, rejects the whole event.
                    3 -> TouchAction.MOVE
                    else -> return null
                }
            // timestamp is a Long because a uint32 can exceed Int range.
            return TouchEvent(
                action = action,
                x = u16Le(body, 2),
                y = u16Le(body, 4),
                pointerId = u16Le(body, 6),
                timestamp = if (body.size >= 12) u32Le(body, 8) else 0L,
            )
        }
    }
}
