package com.albeto.apphost.handlebar

/**
 * Hooks over the silent audio carrier.
 */
interface SilentAudioPort {
    val isRunning: Boolean

    fun start()

    fun stop()
}
