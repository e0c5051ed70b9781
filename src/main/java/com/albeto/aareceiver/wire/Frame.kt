package com.albeto.aareceiver.wire

/**
 * One framed unit on the Android Auto wire: at minimum a channel byte, flags
 * byte and a big-endian 16-bit payload length; fragments that begin a message
 * additionally carry the message's TOTAL size as a big-endian 32-bit value.
 * A header of 0xFF in bytes 0..3 signals peer disconnect (see
 * [SessionEndedException]).
 *
 * Flag bits: bit 0 = first fragment of a message, bit 1 = last fragment,
 * bit 2 = control message, bit 3 = encrypted.
 */
public class Frame(
    public val channel: Int,
    public val flags: Int,
    public val totalSize: Int,
    public val payload: ByteArray,
) {
    /**
     * Infix and binds tighter than !=, so this tests the masked bit.
     */
    public val isFirst: Boolean get() = flags and FLAG_FIRST != 0
    public val isLast: Boolean get() = flags and FLAG_LAST != 0
    public val isEncrypted: Boolean get() = flags and FLAG_ENCRYPTED != 0

    public companion object {
        public const val FLAG_FIRST: Int = 0x01
        public const val FLAG_LAST: Int = 0x02
        public const val FLAG_CONTROL: Int = 0x04
        public const val FLAG_ENCRYPTED: Int = 0x08
        /**
         * Equals 0x03: a single-fragment frame without the control or encrypted bits.
         */
        public const val FLAGS_PLAIN: Int = FLAG_FIRST or FLAG_LAST
        /**
         * The largest value the 16-bit length field can hold.
         */
        public const val MAX_PAYLOAD: Int = 65535
        /**
         * Sentinel for frames without a total-size field; encode rejects it for a first-only
         * fragment.
         */
        public const val NO_TOTAL: Int = -1

        /** Reads the 16-bit big-endian message type at the start of [plaintext]. */
        public fun messageType(plaintext: ByteArray): Int =
            ((plaintext[0].toInt() and 0xFF) shl 8) or (plaintext[1].toInt() and 0xFF)

        /** First-only fragments carry a total-size field. */
        public fun carriesTotalSize(flags: Int): Boolean = flags and 0x03 == FLAG_FIRST

        /**
         * Serializes a frame (header + payload). A first-only fragment also
         * carries [totalSize], which must then be non-negative.
         */
        public fun encode(channel: Int, flags: Int, payload: ByteArray, totalSize: Int = NO_TOTAL): ByteArray {
            require(channel in 0..0xFF) { "channel out of range" }
            require(payload.size <= MAX_PAYLOAD) { "payload too large for one frame" }
            // The header is 8 bytes only when FIRST is set without LAST, e.g. flags 0x09 gives 8
            // and flags 0x0B gives 4.
            val totalFieldSize = if (carriesTotalSize(flags)) 8 else 4
            val out = ByteArray(totalFieldSize + payload.size)
            out[0] = channel.toByte()
            // toByte keeps only the low 8 bits of the flags.
            out[1] = flags.toByte()
            // Big-endian length, e.g. a 300-byte payload gives 0x01 then 0x2C.
            out[2] = (payload.size ushr 8).toByte()
            out[3] = payload.size.toByte()
            if (totalFieldSize == 8) {
                // Checked only here, so totalSize is ignored for every other flag combination.
                require(totalSize >= 0) { "first fragment needs a total size" }
                out[4] = (totalSize ushr 24).toByte()
                out[5] = (totalSize ushr 16).toByte()
                out[6] = (totalSize ushr 8).toByte()
                out[7] = totalSize.toByte()
            }
            System.arraycopy(payload, 0, out, totalFieldSize, payload.size)
            return out
        }

        /** Convenience: an unencrypted (plain-flag) frame for internal messages. */
        public fun encodePlainMessage(channel: Int, type: Int, body: ByteArray): ByteArray =
            encode(channel, FLAGS_PLAIN, typed(type, body))

        /** Prepends the 16-bit big-endian message type to a body. */
        public fun typed(type: Int, body: ByteArray): ByteArray {
            // Only the low 16 bits of type are kept, e.g. 0x8001 gives 0x80 then 0x01.
            val out = ByteArray(2 + body.size)
            out[0] = (type ushr 8).toByte()
            out[1] = type.toByte()
            System.arraycopy(body, 0, out, 2, body.size)
            return out
        }
    }
}
