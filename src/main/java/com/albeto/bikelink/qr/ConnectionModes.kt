package com.albeto.bikelink.qr

/**
 * Connection modes decoded from the action flag bits.
 */
data class ConnectionModes(val action: Int) {
    /**
     * Each flag is tested on its own, so several modes can be true at once; no property here reads
     * 0x04, 0x10 or 0x20.
     */
    val accessPoint: Boolean get() = action and 0x01 != 0
    val accessPointWithInternet: Boolean get() = action and 0x02 != 0
    val wifiDirect: Boolean get() = action and 0x08 != 0
    val bluetooth: Boolean get() = action and 0x40 != 0
    val phoneHotspot: Boolean get() = action and 0x80 != 0
}
