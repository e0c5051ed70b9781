package com.albeto.apphost.shell

/**
 * Offers no way to ask whether it is running, so callers must track that themselves.
 */
internal interface ShellSession {
    fun start()

    fun stop()
}
