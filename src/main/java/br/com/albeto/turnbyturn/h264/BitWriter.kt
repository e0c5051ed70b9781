package br.com.albeto.turnbyturn.h264

/**
 * MSB-first bit writer for synthesizing H.264 RBSP fields: Exp-Golomb (`ue`/`se`),
 * fixed-width (`u`), flags, and byte alignment.
 *
 * Misuse fails fast with an [IllegalStateException]/[IllegalArgumentException] instead of
 * silently corrupting the stream. Width is bounded to 0..32.
 */
class BitWriter(initialCapacity: Int = 1024) {
    private var buf = ByteArray(initialCapacity)
    private var bytePos = 0 // number of whole bytes finished
    private var cur = 0     // partially filled byte
    private var bitCount = 0 // bits used in `cur`

    val bitsWritten: Long get() = bytePos * 8L + bitCount
    val isByteAligned: Boolean get() = bitCount == 0

    fun u1(bit: Boolean) = u(if (bit) 1 else 0, 1)

    /** Fixed-width unsigned. `n` **0..32** inclusive; `value` bits beyond `n` are ignored.
     *  Fails fast on an out-of-range width. */
    fun u(value: Int, n: Int) {
        require(n in 0..32) { "n=$n" }
        // Bits go out most significant first, e.g. value 5 with n=3 writes 101. With n=0 nothing
        // is written.
        for (i in n - 1 downTo 0) putBit((value ushr i) and 1)
    }

    /** Unsigned Exp-Golomb ue(v). Fails fast on a negative value (ue has no negative domain). */
    fun ue(value: Int) {
        require(value >= 0) { "ue($value)" }
        val v = value.toLong() + 1L
        // Widening to Long keeps value+1 from overflowing at Int.MAX_VALUE. For ue(3), v=4 (binary
        // 100) and len=2, so 00100 is written.
        val len = 63 - java.lang.Long.numberOfLeadingZeros(v) // floor(log2(v))
        repeat(len) { putBit(0) }
        for (i in len downTo 0) putBit(((v ushr i) and 1L).toInt())
    }

    /** Signed Exp-Golomb se(v). */
    fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

    /** Emit one byte verbatim at a byte boundary. Fails fast if not aligned. */
    fun byteAligned(b: Int) {
        check(bitCount == 0) { "not aligned" }
        ensure(1)
        buf[bytePos++] = b.toByte()
    }

    /** Pad with zero bits to the next byte boundary (no-op if already aligned). */
    fun alignZero() { while (bitCount != 0) putBit(0) }

    /** rbsp_trailing_bits(): a stop bit `1` then zeros to the next byte boundary. */
    fun trailingBits() { putBit(1); alignZero() }

    /** The RBSP payload. Fails fast if not byte aligned (trailing bits / alignment must be done first). */
    fun toByteArray(): ByteArray {
        check(bitCount == 0) { "RBSP not byte aligned" }
        // The copy is cut at bytePos, so spare buffer capacity is never returned.
        return buf.copyOf(bytePos)
    }

    private fun putBit(bit: Int) {
        cur = (cur shl 1) or (bit and 1)
        bitCount++
        if (bitCount == 8) {
            ensure(1)
            buf[bytePos++] = cur.toByte()
            cur = 0
            bitCount = 0
        }
    }

    private fun ensure(extra: Int) {
        // Growth at least doubles the buffer. The max with bytePos+extra still grows a
        // zero-capacity buffer.
        if (bytePos + extra > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bytePos + extra))
    }
}
