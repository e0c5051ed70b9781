package com.albeto.aareceiver

/** Input channel binding; defaults to channel 3, the [MediaKeys.DEFAULT] set, no touch screen. */
data class InputConfig(
    val channel: Int = 3,
    val keyCodes: List<Int> = MediaKeys.DEFAULT,
    val touchScreen: TouchScreenSize? = null,
)
