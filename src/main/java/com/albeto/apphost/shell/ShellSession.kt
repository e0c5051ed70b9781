/*
 * A minimal session contract of start and stop calls, neither of which returns a value.
 */
package com.albeto.apphost.shell

interface ShellSession {
    fun start()

    fun stop()
}
