package com.albeto.aareceiver.wire

import java.io.Closeable
import java.io.IOException

/**
 * Exposes the blocking byte stream the pump needs.
 */
interface Transport : Closeable {
    /**
     * Waits up to [timeoutMs] for data and copies up to [length] bytes into [buffer] at [offset].
     * Returns the count copied, or **0 on timeout** — 0 is not end-of-stream.
     * A closed or reset stream throws [IOException].
     */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int

    /**
     * Sends the whole array. A closed or reset stream surfaces as IOException.
     */
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    /**
     * Declared without IOException; callers expect close never to throw.
     */
    override fun close()
}
