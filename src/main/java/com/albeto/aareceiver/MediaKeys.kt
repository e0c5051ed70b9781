/*
 * Key code constants for media input, plus a default list that gathers them.
 */
package com.albeto.aareceiver

internal object MediaKeys {
    const val ROTARY_CONTROLLER = 0x00010000
    const val UP = 19
    const val DOWN = 20
    const val LEFT = 21
    const val RIGHT = 22
    const val SELECT = 23
    const val BACK = 4
    const val HOME = 3
    const val VOICE_ASSISTANT = 84
    const val SHORTCUT_MEDIA = 0x00010001
    const val SHORTCUT_NAVIGATION = 0x00010002
    const val SHORTCUT_PHONE = 0x00010004

    /**
     * DEFAULT holds all twelve constants in declaration order; the rotary and three shortcut codes
     * lie above 0xFFFF.
     */
    val DEFAULT = listOf(ROTARY_CONTROLLER, UP, DOWN, LEFT, RIGHT, SELECT, BACK, HOME, VOICE_ASSISTANT, SHORTCUT_MEDIA, SHORTCUT_NAVIGATION, SHORTCUT_PHONE)
}
