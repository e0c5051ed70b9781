package com.albeto.aareceiver.wire

/**
 * Receives reassembled inbound messages from [MessageLink].
 */
public interface MessageSink {
    /**
     * Fired as soon as the type of an inbound message is known. For a
     * multi-fragment message this happens while the rest of the message is
     * still being read; for a single-fragment message it comes right before
     * [onMessage].
     */
    public fun onMessageStart(channel: Int, type: Int)

    /** Called once a full inbound message (possibly multi-fragment) is reassembled. */
    public fun onMessage(channel: Int, type: Int, message: ByteArray)
}
