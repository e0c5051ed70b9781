package com.albeto.bikelink.media

import com.albeto.bikelink.util.putI32Le

/**
 * Each access builds a fresh array, so a caller can change it without affecting later replies.
 */
object MediaReplies {
    /** Reply to EXTENDED_CONFIG (type 96): `{"state":0}`. */
    val EXTENDED_CONFIG_OK: ByteArray
        get() = """{"state":0}""".encodeToByteArray()

    /** VERSION reply, 8 bytes: two int32 LE values, 3 and 1. */
    val VERSION: ByteArray
        get() =
            ByteArray(8).also {
                putI32Le(it, 0, 3)
                putI32Le(it, 4, 1)
            }
}
