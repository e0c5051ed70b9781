/*
 * Single-method interface, so a lambda can act as a cancel handle.
 */
package com.albeto.videohost.engine

fun interface Cancellable {
    fun cancel()
}
