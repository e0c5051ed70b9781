package br.com.albeto.mirror

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The byte form of [MirrorMessage] on the capture link: each frame is a type byte, a big-endian
 * 4-byte payload length and the payload ([MirrorReader] splits the stream into frames). Numbers in
 * a payload are big-endian 4-byte ints, flags one byte (0 or 1), the stop/end reasons their
 * `wire` numbers, log text UTF-8. A payload of the wrong size, an unknown type, a flag or fit mode
 * out of range, or text that is not UTF-8 decodes to [MirrorMessage.Malformed].
 */
object MirrorWire {
    private const val HELLO = 1
    private const val SOURCE = 2
    private const val PLAN = 3
    private const val CONFIG = 4
    private const val RATE = 5
    private const val VIDEO = 6
    private const val KEY_FRAME = 7
    private const val STOP = 8
    private const val END = 9
    private const val LOG = 10

    /** The big-endian int at [off]; the caller makes sure four bytes are there. */
    fun int(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xff shl 24) or (buf[off + 1].toInt() and 0xff shl 16) or
            (buf[off + 2].toInt() and 0xff shl 8) or (buf[off + 3].toInt() and 0xff)

    /** One whole frame for [message]: type, length and payload. [MirrorMessage.Malformed] has none. */
    fun encode(message: MirrorMessage): ByteArray {
        val body = ByteArrayOutputStream()
        fun int(v: Int) { body.write(v ushr 24); body.write(v ushr 16); body.write(v ushr 8); body.write(v) }
        fun flag(b: Boolean) = body.write(if (b) 1 else 0)
        fun source(s: MirrorSource) { int(s.width); int(s.height); int(s.orientation) }
        val type = when (message) {
            is MirrorMessage.Hello -> HELLO.also { int(message.version) }
            is MirrorMessage.Source -> SOURCE.also { source(message.source) }
            is MirrorMessage.Plan -> PLAN.also {
                val p = message.plan
                source(message.source)
                for (v in intArrayOf(
                    p.orientation, p.cropX, p.cropY, p.cropWidth, p.cropHeight,
                    p.destX, p.destY, p.destWidth, p.destHeight,
                )) int(v)
                flag(p.portrait)
                body.write(p.mode.ordinal)
            }
            is MirrorMessage.Config -> CONFIG.also {
                val f = message.format
                int(f.width); int(f.height); int(f.frameRate); int(f.bitrateBps); flag(f.baseline)
            }
            is MirrorMessage.Rate -> RATE.also { int(message.maxFps); int(message.bitrateBps) }
            is MirrorMessage.Video -> VIDEO.also { flag(message.keyFrame); body.write(message.accessUnit) }
            MirrorMessage.KeyFrame -> KEY_FRAME
            is MirrorMessage.Stop -> STOP.also { int(message.reason.wire) }
            is MirrorMessage.End -> END.also { int(message.reason.wire) }
            is MirrorMessage.Log -> LOG.also { body.write(message.text.toByteArray(Charsets.UTF_8)) }
            MirrorMessage.Malformed -> throw IllegalArgumentException("Malformed has no wire form")
        }
        val payload = body.toByteArray()
        return ByteBuffer.allocate(5 + payload.size).put(type.toByte()).putInt(payload.size).put(payload).array()
    }

    /** The message a frame of [type] carrying [payload] holds, or [MirrorMessage.Malformed]. */
    fun decode(type: Int, payload: ByteArray): MirrorMessage {
        val n = payload.size
        fun at(i: Int) = int(payload, i * 4)
        fun flag(i: Int): Boolean? = when (payload[i].toInt()) { 0 -> false; 1 -> true; else -> null }
        return when (type) {
            HELLO -> if (n == 4) MirrorMessage.Hello(at(0)) else null
            SOURCE -> if (n == 12) MirrorMessage.Source(MirrorSource(at(0), at(1), at(2))) else null
            PLAN -> if (n != 50) null else {
                val portrait = flag(48)
                val mode = MirrorFitMode.entries.getOrNull(payload[49].toInt())
                if (portrait == null || mode == null) null else MirrorMessage.Plan(
                    MirrorSource(at(0), at(1), at(2)),
                    MirrorPlan(at(3), at(4), at(5), at(6), at(7), at(8), at(9), at(10), at(11), portrait, mode),
                )
            }
            CONFIG -> if (n != 17) null else flag(16)?.let {
                MirrorMessage.Config(MirrorFormat(at(0), at(1), at(2), at(3), it))
            }
            RATE -> if (n == 8) MirrorMessage.Rate(at(0), at(1)) else null
            // A video frame without a single byte of picture is junk.
            VIDEO -> if (n < 2) null else flag(0)?.let {
                MirrorMessage.Video(it, payload.copyOfRange(1, n))
            }
            KEY_FRAME -> if (n == 0) MirrorMessage.KeyFrame else null
            STOP -> if (n == 4) MirrorMessage.Stop(MirrorStopReason.fromWire(at(0))) else null
            END -> if (n == 4) MirrorMessage.End(MirrorEndReason.fromWire(at(0))) else null
            LOG -> utf8(payload)?.let { MirrorMessage.Log(it) }
            else -> null
        } ?: MirrorMessage.Malformed
    }

    private fun utf8(bytes: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        null
    }
}
