package com.albeto.bikelink.media

import com.albeto.bikelink.util.putI32Le

/**
 * Video frame payload wire format: a 4-byte little-endian length prefix followed by the access unit.
 */
object VideoFrameWire {
    const val LENGTH_PREFIX = 4

    /**
     * Length excludes the prefix: a 10-byte unit gives 14 bytes starting 0A 00 00 00.
     */
    fun encode(accessUnit: ByteArray): ByteArray =
        ByteArray(LENGTH_PREFIX + accessUnit.size).also { out ->
            putI32Le(out, 0, accessUnit.size)
            accessUnit.copyInto(out, LENGTH_PREFIX)
        }
}
