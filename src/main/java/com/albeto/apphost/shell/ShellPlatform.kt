/*
 * Groups permission checks, foreground entry, notification posting, lock creation by kind, log
 * flushing and service stop behind one interface.
 */
package com.albeto.apphost.shell

/**
 * Android capabilities the shell depends on.
 */
interface ShellPlatform {
    val microphoneTypeSupported: Boolean

    fun flushLog()

    fun hasFineLocation(): Boolean

    fun hasRecordAudio(): Boolean

    fun enterForeground(
        types: Set<ForegroundType>,
        stateText: String,
    )

    fun postNotification(stateText: String)

    fun lock(kind: LockKind): ShellLock

    fun stopService()
}
