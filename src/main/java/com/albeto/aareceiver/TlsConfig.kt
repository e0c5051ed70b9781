package com.albeto.aareceiver

import com.albeto.aareceiver.tls.TlsIdentity
import javax.net.ssl.X509TrustManager

/**
 * TLS settings: the local [identity], an optional [trustManager], the enabled
 * [protocols] and the expected peer host and port.
 */
class TlsConfig(
    val identity: TlsIdentity,
    val trustManager: X509TrustManager? = null,
    val protocols: List<String> = listOf("TLSv1.2"),
    val peerHost: String = "android-auto",
    val peerPort: Int = 5277,
)
