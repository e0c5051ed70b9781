package com.albeto.aareceiver.wire

/**
 * The outbound seam of the AA wire: sends a typed message on a channel.
 * Implemented by [MessageLink].
 */
public interface MessageOutput {
    /**
     * Waits for the write lock and sends the message; returns false if the
     * send failed or the output has already failed.
     */
    public fun send(channel: Int, type: Int, body: ByteArray): Boolean

    /**
     * Timed variant: returns false when [waitMs] elapsed without the write
     * lock, in addition to the cases where [send] returns false.
     */
    public fun trySend(channel: Int, type: Int, body: ByteArray, waitMs: Long): Boolean
}
