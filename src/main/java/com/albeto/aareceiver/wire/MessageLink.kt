package com.albeto.aareceiver.wire

import com.albeto.aareceiver.ProtocolLimits
import com.albeto.aareceiver.ReceiverLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Encrypts outgoing messages (fragmenting past the max fragment plaintext
 * size) and decrypts + reassembles incoming frames. A write failure marks the
 * link as failed and is reported through [onWriteError].
 */
public class MessageLink(
    private val cipher: FrameCipher,
    private val limits: ProtocolLimits,
    private val logger: ReceiverLogger,
    private val dumpControlPlaintext: Boolean = false,
    private val onWriteError: (IOException) -> Unit = {},
    // Writes one encoded frame to the transport.
    private val write: (ByteArray) -> Unit,
) : MessageOutput {
    // Once a write has failed, every further send short-circuits instead of
    // re-running framing and failing again.
    @Volatile private var failed = false
    // Serializes senders so the fragments of one message are never interleaved.
    private val lock = ReentrantLock()
    private val assembler = MessageAssembler(limits, logger)

    override fun send(channel: Int, type: Int, body: ByteArray): Boolean =
        lock.withLock { sendLocked(channel, type, body) }

    /**
     * Timed variant: returns false when [waitMs] elapsed without the lock,
     * when the wait was interrupted, or when the send itself failed.
     */
    override fun trySend(channel: Int, type: Int, body: ByteArray, waitMs: Long): Boolean {
        val acquired = try {
            lock.tryLock(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt()
            false
        }
        if (!acquired) return false
        try {
            return sendLocked(channel, type, body)
        } finally {
            lock.unlock()
        }
    }

    private fun sendLocked(channel: Int, type: Int, body: ByteArray): Boolean {
        // Checked under the lock, so no sender starts writing after another has marked the link
        // failed.
        if (failed) return false
        val plaintext = Frame.typed(type, body)
        // Message types 1..26 outside channel 0 carry the control flag; every
        // outbound frame is marked encrypted.
        val control = type in 1..26 && channel != 0
        val baseFlags = if (control) Frame.FLAG_CONTROL else 0
        try {
            // The limit applies to the typed plaintext, which includes the 2-byte type field.
            if (plaintext.size <= limits.maxFragmentPlaintext) {
                // A message that fits in one fragment is sent as FIRST|LAST.
                val flags = baseFlags or Frame.FLAG_FIRST or Frame.FLAG_LAST or Frame.FLAG_ENCRYPTED
                write(Frame.encode(channel, flags, cipher.encrypt(plaintext)))
            } else {
                // Multi-fragment: the first fragment carries the FIRST flag and
                // the TOTAL size; the last carries LAST, the ones between neither.
                var offset = 0
                while (offset < plaintext.size) {
                    // E.g. with a limit of 16384 and 40000 bytes: 0..16384 FIRST, 16384..32768 no
                    // flag, 32768..40000 LAST.
                    val end = minOf(offset + limits.maxFragmentPlaintext, plaintext.size)
                    val fragmentFlags = when {
                        // This branch is only taken when the plaintext exceeds one fragment, so
                        // the first fragment is never also the last.
                        offset == 0 -> Frame.FLAG_FIRST
                        end == plaintext.size -> Frame.FLAG_LAST
                        else -> 0
                    }
                    val chunk = plaintext.copyOfRange(offset, end)
                    val flags = baseFlags or fragmentFlags or Frame.FLAG_ENCRYPTED
                    // The total is the plaintext size, not the ciphertext size, and encode only
                    // writes it for the first fragment.
                    write(Frame.encode(channel, flags, cipher.encrypt(chunk), plaintext.size))
                    offset = end
                }
            }
        } catch (e: IOException) {
            // From now on every send returns false without writing.
            failed = true
            onWriteError(e)
            return false
        }
        // Logged once per message with FIRST|LAST flags, however many fragments were written.
        logger.frame(
            false,
            channel,
            baseFlags or Frame.FLAG_FIRST or Frame.FLAG_LAST or Frame.FLAG_ENCRYPTED,
            plaintext.size,
            type,
        )
        if (dumpControlPlaintext && channel == 0) {
            logger.controlPlaintext(false, plaintext)
        }
        return true
    }

    /** Decrypts [frame] and feeds it to reassembly; may report completed messages. */
    @Throws(IOException::class)
    public fun receive(frame: Frame, sink: MessageSink) {
        // Unencrypted frames are discarded; accepting them would allow a downgrade.
        if (!frame.isEncrypted) {
            logger.event("channel ${frame.channel}: unencrypted frame (flags ${frame.flags}) discarded")
            return
        }
        val plaintext = cipher.decrypt(frame.payload)
        // Only a first fragment starts with the message type; others log -1.
        val decodedType = if (frame.isFirst && plaintext.size >= 2) Frame.messageType(plaintext) else -1
        logger.frame(true, frame.channel, frame.flags, plaintext.size, decodedType)
        if (dumpControlPlaintext && frame.channel == 0) {
            logger.controlPlaintext(true, plaintext)
        }
        // totalSize is NO_TOTAL unless the frame is a first-only fragment.
        assembler.accept(frame.channel, frame.flags, frame.totalSize, plaintext, sink)
    }
}
