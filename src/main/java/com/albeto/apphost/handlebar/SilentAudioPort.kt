package com.albeto.apphost.handlebar

/**
 * Hooks over the silent audio carrier.
 */
interface SilentAudioPort {
    fun isRunning(): Boolean

    fun start()

    fun stop()
}
