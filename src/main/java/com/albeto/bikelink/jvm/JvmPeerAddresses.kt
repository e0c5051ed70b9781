package com.albeto.bikelink.jvm

import com.albeto.bikelink.platform.PeerAddresses
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * The JVM [PeerAddresses] seam: canonicalizes a peer host to its numeric address.
 */
object JvmPeerAddresses : PeerAddresses {
    override fun canonical(host: String): String =
        try {
            // A numeric literal is parsed without a lookup. A name is resolved and its first
            // address used, which can block.
            InetAddress.getByName(host).hostAddress
        } catch (_: UnknownHostException) {
            // Not resolvable: key by the raw string.
            host
        }
}
