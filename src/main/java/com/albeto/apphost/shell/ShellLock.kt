/*
 * A lock whose state is exposed through isHeld and changed by acquire and release.
 */
package com.albeto.apphost.shell

interface ShellLock {
    val isHeld: Boolean

    fun acquire()

    fun release()
}
