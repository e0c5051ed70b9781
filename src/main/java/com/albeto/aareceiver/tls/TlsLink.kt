package com.albeto.aareceiver.tls

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.TlsConfig
import com.albeto.aareceiver.wire.FrameCipher
import com.albeto.aareceiver.wire.SessionEndedException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLException
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509TrustManager

/**
 * TLS carried inside Android Auto frames rather than on the socket: the handshake records travel
 * as channel-0 message type 3, and afterwards every encrypted frame payload is one or more whole
 * TLS records. An [SSLEngine] does the work because it is transport-agnostic.
 *
 * The primary constructor takes any engine, so the same handshake loop serves the server side of
 * a test peer; the receiver itself uses the [TlsConfig] constructor, which is always the client.
 */
class TlsLink internal constructor(private val engine: SSLEngine) : FrameCipher {

    /**
     * A client-mode engine for [config]: it presents [TlsConfig.identity] whenever the phone
     * asks for a client certificate, whatever issuers it names, and checks the phone's
     * certificate with [TlsConfig.trustManager].
     *
     * A null trust manager accepts any server certificate. The peer is the Android Auto app on
     * the same phone, reached over loopback only, and its certificate chains to a vendor root
     * the app does not ship, so there is nothing to verify it against; TLS here gives the
     * protocol its encrypted framing rather than peer authentication.
     */
    constructor(config: TlsConfig) : this(clientEngine(config))

    /** The protocol agreed on, e.g. `TLSv1.2`; empty before [handshake] completes. */
    var negotiatedProtocol: String = ""
        private set

    /** The cipher suite agreed on; empty before [handshake] completes. */
    var negotiatedCipherSuite: String = ""
        private set

    /**
     * Runs the whole handshake. [sendFlight] gets everything the engine has to say before it
     * next needs input (one flight, possibly several records); [receive] returns the next chunk
     * of the peer's handshake bytes, which need not end on a record boundary.
     *
     * @throws SessionEndedException with [EndReason.TLS_FAILED] when the engine rejects the
     * peer's data; whatever [receive] throws passes through unchanged.
     */
    @Throws(IOException::class)
    fun handshake(sendFlight: (ByteArray) -> Unit, receive: () -> ByteArray) {
        val flight = ByteArrayOutputStream()
        var inbound = ByteBuffer.allocate(0)
        val scratch = ByteBuffer.allocate(engine.session.applicationBufferSize)
        try {
            engine.beginHandshake()
            while (true) {
                when (engine.handshakeStatus) {
                    HandshakeStatus.NEED_WRAP -> {
                        val (result, bytes) = wrap(EMPTY)
                        flight.write(bytes)
                        if (result.status == SSLEngineResult.Status.CLOSED) throw SSLException("closed by the engine")
                    }
                    HandshakeStatus.NEED_UNWRAP, HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                        // Our side has said everything it can: the peer needs it before it answers.
                        flush(flight, sendFlight)
                        scratch.clear()
                        val result = engine.unwrap(inbound, scratch)
                        when (result.status) {
                            // A record split across frames: wait for the rest.
                            SSLEngineResult.Status.BUFFER_UNDERFLOW -> inbound = append(inbound, receive())
                            SSLEngineResult.Status.CLOSED -> throw SSLException("peer closed TLS during the handshake")
                            else -> Unit
                        }
                    }
                    HandshakeStatus.NEED_TASK -> while (true) engine.delegatedTask?.run() ?: break
                    else -> break
                }
            }
            flush(flight, sendFlight)
        } catch (e: SSLException) {
            throw SessionEndedException(EndReason.TLS_FAILED, "TLS handshake failed: ${e.message}", e)
        }
        negotiatedProtocol = engine.session.protocol
        negotiatedCipherSuite = engine.session.cipherSuite
    }

    /** Wraps [plaintext] (at most one fragment, so normally one record). */
    @Throws(IOException::class)
    override fun encrypt(plaintext: ByteArray): ByteArray = guarded("encrypt") {
        val src = ByteBuffer.wrap(plaintext)
        val out = ByteArrayOutputStream()
        do {
            val (result, bytes) = wrap(src)
            if (result.status == SSLEngineResult.Status.CLOSED) throw SSLException("TLS is closed")
            out.write(bytes)
        } while (src.hasRemaining())
        out.toByteArray()
    }

    /**
     * Unwraps every record of one frame payload. A payload that does not end on a record
     * boundary, or fails authentication, ends the session as [EndReason.TLS_FAILED].
     */
    @Throws(IOException::class)
    override fun decrypt(payload: ByteArray): ByteArray = guarded("decrypt") {
        val src = ByteBuffer.wrap(payload)
        val out = ByteArrayOutputStream()
        var dst = ByteBuffer.allocate(engine.session.applicationBufferSize)
        while (src.hasRemaining()) {
            dst.clear()
            val result = engine.unwrap(src, dst)
            when (result.status) {
                SSLEngineResult.Status.OK -> out.write(dst.array(), 0, dst.position())
                SSLEngineResult.Status.BUFFER_OVERFLOW -> dst = ByteBuffer.allocate(dst.capacity() * 2)
                SSLEngineResult.Status.BUFFER_UNDERFLOW -> throw SSLException("incomplete TLS record in a frame")
                else -> throw SSLException("TLS closed by the peer")
            }
        }
        out.toByteArray()
    }

    /** Turns engine failures into a classified session end; any other I/O error stays as it is. */
    private inline fun guarded(what: String, block: () -> ByteArray): ByteArray = try {
        block()
    } catch (e: SSLException) {
        throw SessionEndedException(EndReason.TLS_FAILED, "TLS $what failed: ${e.message}", e)
    }

    private fun wrap(src: ByteBuffer): Pair<SSLEngineResult, ByteArray> {
        var dst = ByteBuffer.allocate(engine.session.packetBufferSize)
        while (true) {
            val result = engine.wrap(src, dst)
            if (result.status != SSLEngineResult.Status.BUFFER_OVERFLOW) {
                return result to dst.array().copyOf(dst.position())
            }
            dst = ByteBuffer.allocate(dst.capacity() * 2)
        }
    }

    private fun flush(flight: ByteArrayOutputStream, sendFlight: (ByteArray) -> Unit) {
        if (flight.size() == 0) return
        sendFlight(flight.toByteArray())
        flight.reset()
    }

    private fun append(buffer: ByteBuffer, more: ByteArray): ByteBuffer {
        val joined = ByteBuffer.allocate(buffer.remaining() + more.size)
        joined.put(buffer).put(more).flip()
        return joined
    }

    /** Hands out the one identity for any client-certificate request. */
    private class IdentityKeyManager(private val identity: TlsIdentity) : X509ExtendedKeyManager() {
        override fun chooseEngineClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, engine: SSLEngine?) = ALIAS
        override fun chooseClientAlias(keyType: Array<String>?, issuers: Array<Principal>?, socket: Socket?) = ALIAS
        override fun getClientAliases(keyType: String?, issuers: Array<Principal>?) = arrayOf(ALIAS)
        override fun getCertificateChain(alias: String?): Array<X509Certificate> = identity.certificateChain.toTypedArray()
        override fun getPrivateKey(alias: String?): PrivateKey = identity.privateKey
        override fun getServerAliases(keyType: String?, issuers: Array<Principal>?): Array<String>? = null
        override fun chooseServerAlias(keyType: String?, issuers: Array<Principal>?, socket: Socket?): String? = null
    }

    /** Trusts every server certificate (see the [TlsConfig] constructor for why). */
    private object AcceptAnyServer : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private companion object {
        const val ALIAS = "head-unit"
        val EMPTY: ByteBuffer = ByteBuffer.allocate(0)

        fun clientEngine(config: TlsConfig): SSLEngine {
            val context = SSLContext.getInstance("TLS")
            context.init(
                arrayOf(IdentityKeyManager(config.identity)),
                arrayOf(config.trustManager ?: AcceptAnyServer),
                null,
            )
            return context.createSSLEngine(config.peerHost, config.peerPort).apply {
                useClientMode = true
                enabledProtocols = config.protocols.toTypedArray()
            }
        }
    }
}
