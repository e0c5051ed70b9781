package com.albeto.bikelink.platform

/**
 * A synchronous, blocking byte-stream connection.
 */
interface StreamConnection {
    val remoteHost: String
    /** Blocking read. Returns the number of bytes read. */
    @Throws(TransportException::class)
    fun read(buffer: ByteArray): Int
    /**
     * Sends the whole array; unlike read, it returns no byte count.
     */
    @Throws(TransportException::class)
    fun write(data: ByteArray)
    @Throws(TransportException::class)
    fun setReadTimeout(millis: Long)
    fun close()
}
