package com.albeto.aareceiver

/**
 * Host-side input injection: turns decoded input into local events.
 */
interface InputInjector {

    /** A rotation by [steps] clicks. */
    fun rotate(steps: Int): Boolean

    /** Press and release [keyCode]. */
    fun pressKey(keyCode: Int): Boolean

    /** Inject a raw key event: [down] = key-down, else key-up. */
    fun sendKey(keyCode: Int, down: Boolean): Boolean

    /**
     * Inject a touch event. [actionIndex] is the index into [pointers] of the pointer the action
     * refers to.
     */
    fun sendTouch(action: TouchAction, pointers: List<TouchPointer>, actionIndex: Int = 0): Boolean
}
