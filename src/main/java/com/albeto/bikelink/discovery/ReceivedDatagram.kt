package com.albeto.bikelink.discovery

/** Result of one [DatagramPort.receive]: a filled buffer and where the packet came from. */
class ReceivedDatagram(
    /** Bytes filled into the receive buffer. */
    val length: Int,
    /** Sender host; used as the address when no A record names the SRV target. */
    val senderHost: String?,
)
