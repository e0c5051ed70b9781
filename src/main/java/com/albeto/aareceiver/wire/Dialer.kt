package com.albeto.aareceiver.wire

import java.io.IOException

/**
 * Opens an outbound connection and hands back the resulting [Transport].
 */
fun interface Dialer {
    /**
     * Opens a fresh connection and returns its [Transport].
     *
     * @param timeoutMs Bounds the connect.
     * @return The connected [Transport].
     */
    @Throws(IOException::class)
    fun connect(timeoutMs: Int): Transport
}
