package br.com.albeto.projection.cleanaa

import com.albeto.aareceiver.TouchAction
import com.albeto.aareceiver.TouchPointer

import java.util.LinkedHashMap

/**
 * Tracks per-finger pointer state across `(action, pointerId)` frames.
 * A finger stays in the set until an explicit UP for it arrives.
 */
internal class TouchPointers {
    class Event(
        val action: TouchAction,
        val pointers: List<TouchPointer>,
        val actionIndex: Int,
    )

    /**
     * Insertion order fixes the pointer order: the first finger down is index 0.
     */
    private val down = LinkedHashMap<Int, TouchPointer>()

    /**
     * @param action Android MotionEvent action (0 DOWN, 1 UP, 2 MOVE).
     * @param pointerId the finger being acted on.
     * @param x/y pointer coordinates.
     * @return null for ignorable transitions (UP or MOVE for an unknown
     *   pointer, unknown actions); otherwise an [Event] where
     *   [Event.actionIndex] indexes [Event.pointers].
     */
    @Synchronized
    fun onTouch(
        action: Int,
        pointerId: Int,
        x: Int,
        y: Int,
    ): Event? {
        val point = TouchPointer(x, y, pointerId)
        when (action) {
            ACTION_DOWN -> {
                // Re-inserting an id already down keeps its original slot. For example, with 5
                // then 7 down, 7's DOWN gives POINTER_DOWN, pointers [5,7], actionIndex 1.
                down[pointerId] = point
                val type = if (down.size == 1) TouchAction.DOWN else TouchAction.POINTER_DOWN
                return event(type, pointerId)
            }
            ACTION_UP -> {
                // An UP for a finger never seen going down is ignored.
                if (!down.containsKey(pointerId)) return null
                // The lift position is stored before the event is built. The finger is removed
                // only afterwards, so the event still lists it.
                down[pointerId] = point
                // UP is reported only when this finger is the last one down.
                val type = if (down.size == 1) TouchAction.UP else TouchAction.POINTER_UP
                val result = event(type, pointerId)
                down.remove(pointerId)
                return result
            }
            ACTION_MOVE -> {
                // A MOVE for an unknown pointer is dropped rather than adding
                // that pointer to the set.
                if (!down.containsKey(pointerId)) return null
                down[pointerId] = point
                return event(TouchAction.MOVE, pointerId)
            }
        }
        /**
         * Other action codes leave the set unchanged.
         */
        return null
    }

    @Synchronized
    fun reset() {
        down.clear()
    }

    private fun event(
        action: TouchAction,
        pointerId: Int,
    ): Event {
        val pointers = down.values.toList()
        // Every caller has the pointer in the map, so this is never -1.
        val idx = pointers.indexOfFirst { pt -> pt.id == pointerId }
        return Event(action, pointers, idx)
    }

    companion object {
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val ACTION_MOVE = 2
    }
}
