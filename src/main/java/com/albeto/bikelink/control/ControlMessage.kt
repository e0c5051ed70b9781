package com.albeto.bikelink.control

import com.albeto.bikelink.json.JsonException
import com.albeto.bikelink.json.JsonValue
import com.albeto.bikelink.util.putI32Le

/** One message on a control link: a [ControlType] and its body. */
class ControlMessage(
    val type: Int,
    val body: ByteArray = EMPTY,
) {
    /** Header plus body, ready to write. */
    fun encode(): ByteArray {
        val out = ByteArray(ControlFraming.HEADER_SIZE + body.size)
        putI32Le(out, 0, type)
        putI32Le(out, 4, body.size)
        body.copyInto(out, ControlFraming.HEADER_SIZE)
        return out
    }

    /** The body as a JSON object; null when it is empty, not JSON, or not an object. */
    fun json(): JsonValue.Obj? =
        try {
            if (body.isEmpty()) null else JsonValue.parse(body.decodeToString()) as? JsonValue.Obj
        } catch (_: JsonException) {
            null
        }

    override fun toString(): String = "ControlMessage(type=$type, ${body.size} bytes)"

    companion object {
        private val EMPTY = ByteArray(0)

        fun of(type: Int, body: JsonValue.Obj): ControlMessage =
            ControlMessage(type, body.encode().encodeToByteArray())
    }
}
