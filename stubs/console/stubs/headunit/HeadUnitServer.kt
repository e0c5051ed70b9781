/*
 * STAND-IN: the head-unit server of the phone's Android Auto app (com.google.android.projection.gearhead),
 * the peer that com.albeto.aareceiver.AndroidAutoReceiver dials on 127.0.0.1:5277. It is not part of the
 * app. It speaks the receiver's wire with the receiver's own frame classes: version exchange, TLS as the
 * server (a fresh self-signed identity), service discovery, then it opens the video channel and streams
 * the access units of an H.264 Annex-B file (codec config first), acks and answers pings, and ends with a
 * shutdown request when the file is done or on stop(). It also opens the navigation channel and gives
 * one turn (right, in 300 m), and opens the input channel and logs every key, scroll and touch the
 * receiver sends on it, one line each: "input key CODE down|up", "input scroll N",
 * "input touch ACTION X Y".
 *
 * Start: mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test
 *        -Dexec.mainClass=stubs.headunit.HeadUnitServerKt -Dexec.args="FILE.h264 [--port 5277] [--fps 30]"
 */
package stubs.headunit

import com.albeto.aareceiver.AnnexB
import com.albeto.aareceiver.InputConfig
import com.albeto.aareceiver.NavigationConfig
import com.albeto.aareceiver.ProtocolLimits
import com.albeto.aareceiver.ReceiverLogger
import com.albeto.aareceiver.TouchAction
import com.albeto.aareceiver.tls.SelfSignedCertificate
import com.albeto.aareceiver.tls.TlsLink
import com.albeto.aareceiver.wire.Frame
import com.albeto.aareceiver.wire.FrameReader
import com.albeto.aareceiver.wire.MessageLink
import com.albeto.aareceiver.wire.MessageSink
import com.albeto.aareceiver.wire.ProtoReader
import com.albeto.aareceiver.wire.ProtoWriter
import com.albeto.aareceiver.wire.SessionEndedException
import com.albeto.aareceiver.wire.SocketTransport
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509TrustManager
import kotlin.system.exitProcess

/** Serves each connection in turn on its own thread until [close]; [stop] ends the current session. */
class HeadUnitServer(
    h264: ByteArray,
    port: Int = 5277,
    private val frameIntervalMs: Long = 0,
    private val videoChannel: Int = 2,
    private val log: (String) -> Unit = {},
) : Closeable {
    private val server = ServerSocket(port, 1, InetAddress.getLoopbackAddress())
    private val codecConfig: ByteArray
    private val units: List<ByteArray>
    private val engineFactory: () -> SSLEngine = serverEngines()
    @Volatile private var stopRequested = false

    /** The port actually bound (useful when 0 was asked for). */
    val port: Int get() = server.localPort

    init {
        val (config, aus) = accessUnits(h264)
        codecConfig = config
        units = aus
        Thread({ acceptLoop() }, "head-unit-server").apply { isDaemon = true }.start()
    }

    /** Asks the phone side to end the current session, as unplugging the phone would. */
    fun stop() { stopRequested = true }

    override fun close() { server.close() }

    private fun acceptLoop() {
        while (!server.isClosed) {
            val socket = try { server.accept() } catch (_: SocketException) { return }
            stopRequested = false
            try {
                serve(SocketTransport(socket))
            } catch (e: Exception) {
                log("session ended: $e")
            } finally {
                socket.close()
            }
        }
    }

    private fun serve(transport: SocketTransport) {
        val limits = ProtocolLimits()
        val reader = FrameReader(transport, limits, 10_000)
        // 1. Version: answer the receiver's request with 1.2, status 0.
        val request = readPlain(reader, 1)
        log("version request ${request.drop(2)}")
        transport.write(Frame.encodePlainMessage(0, 2, byteArrayOf(0, 1, 0, 2, 0, 0)))
        // 2. TLS as the server; records travel as plain channel-0 type-3 messages.
        val tls = TlsLink(engineFactory())
        tls.handshake(
            { flight -> flight.asList().chunked(limits.maxFragmentPlaintext - 2).forEach {
                transport.write(Frame.encodePlainMessage(0, 3, it.toByteArray())) } },
            { readPlain(reader, 3).let { it.copyOfRange(2, it.size) } },
        )
        log("TLS ${tls.negotiatedProtocol} ${tls.negotiatedCipherSuite}")
        readPlain(reader, 4) // auth complete, still plain
        // 3. Everything from here on is encrypted.
        val link = MessageLink(tls, limits, ReceiverLogger.NONE, write = transport::write)
        val session = Session(link)
        link.send(0, 0x05, ByteArray(0))
        // After the shutdown exchange the receiver closes first (it ends the session itself);
        // the stand-in only gives up waiting after a while.
        while (session.closingAt == 0L || System.currentTimeMillis() - session.closingAt < 2_000) {
            val frame = try {
                reader.read(20)
            } catch (e: SessionEndedException) {
                if (session.closingAt != 0L) return else throw e
            }
            frame?.let { link.receive(it, session) }
            session.pump()
        }
    }

    /** Reads plain channel-0 frames until one of [type] arrives. */
    private fun readPlain(reader: FrameReader, type: Int): ByteArray {
        while (true) {
            val frame = reader.read(10_000) ?: error("no message of type $type in time")
            if (frame.channel == 0 && frame.payload.size >= 2 && Frame.messageType(frame.payload) == type) {
                return frame.payload
            }
        }
    }

    /** One connection after TLS: reacts to the receiver's messages and feeds it the video. */
    private inner class Session(private val link: MessageLink) : MessageSink {
        /** When the shutdown exchange finished (0 while running). */
        var closingAt = 0L
        private val streamSession = 1
        private var window = 0 // 0 until the receiver has answered the video setup
        private var unacked = 0
        private var next = -1  // -1: codec config not sent yet
        private var lastSentAt = 0L
        private var shutdownSent = false

        override fun onMessageStart(channel: Int, type: Int) {}

        override fun onMessage(channel: Int, type: Int, message: ByteArray) {
            val fields = ProtoReader.varints(message, 2)
            when {
                channel == 0 && type == 0x06 -> {
                    log("service discovery answered (${message.size} bytes)")
                    link.send(videoChannel, 0x07, ProtoWriter.build { int_(1, 0); int_(2, videoChannel) })
                    link.send(videoChannel, 0x8000, ProtoWriter.build { int_(1, 3) })
                    link.send(INPUT_CHANNEL, 0x07, ProtoWriter.build { int_(1, 0); int_(2, INPUT_CHANNEL) })
                    link.send(INPUT_CHANNEL, 0x8002, ByteArray(0))
                    // Guidance active, the next maneuver (side 2 = right, kind 4 = turn) and its distance.
                    link.send(NAV_CHANNEL, 0x07, ProtoWriter.build { int_(1, 0); int_(2, NAV_CHANNEL) })
                    link.send(NAV_CHANNEL, 0x8003, ProtoWriter.build { int_(1, 1) })
                    link.send(NAV_CHANNEL, 0x8004, ProtoWriter.build { int_(2, 2); int_(3, 4) })
                    link.send(NAV_CHANNEL, 0x8005, ProtoWriter.build { int_(1, 300); int_(2, 25) })
                    log("navigation: turn right in 300 m")
                }
                channel == INPUT_CHANNEL && type == 0x8001 -> inputEvents(message).forEach(log)
                channel == 0 && type == 0x0B -> link.send(0, 0x0C, ProtoWriter.build { varint(1, fields[1] ?: 0) })
                channel == 0 && type == 0x0F -> {
                    log("shutdown request from the receiver")
                    link.send(0, 0x10, ByteArray(0))
                    closingAt = System.currentTimeMillis()
                }
                channel == 0 && type == 0x10 -> closingAt = System.currentTimeMillis()
                channel == videoChannel && type == 0x8003 -> if (window == 0) {
                    window = (fields[2] ?: 1L).toInt().coerceAtLeast(1)
                    link.send(videoChannel, 0x8001, ProtoWriter.build { int_(1, streamSession); int_(2, 0) })
                }
                channel == videoChannel && type == 0x8004 -> unacked -= (fields[2] ?: 1L).toInt()
            }
        }

        /** Sends what the receiver's ack window and the frame pacing allow; then asks to end. */
        fun pump() {
            if (closingAt != 0L) return
            if (stopRequested || (next >= units.size && unacked <= 0)) {
                if (!shutdownSent) link.send(0, 0x0F, ProtoWriter.build { int_(1, 1) })
                shutdownSent = true
                return
            }
            if (window == 0 || shutdownSent) return
            if (next < 0) {
                link.send(videoChannel, 0x0001, codecConfig)
                next = 0
            }
            while (next < units.size && unacked < window &&
                System.currentTimeMillis() - lastSentAt >= frameIntervalMs) {
                val stamp = ByteArray(8)
                val micros = next * 1_000_000L / 30
                for (i in 0 until 8) stamp[i] = (micros ushr (56 - 8 * i)).toByte()
                link.send(videoChannel, 0x0000, stamp + units[next++])
                unacked++
                lastSentAt = System.currentTimeMillis()
            }
        }
    }

    companion object {
        private val INPUT_CHANNEL = InputConfig().channel
        private val NAV_CHANNEL = NavigationConfig().channel

        /** One line per key, scroll (relative) and touch event of an input report (type 0x8001). */
        fun inputEvents(message: ByteArray): List<String> {
            val lines = ArrayList<String>()
            val report = ProtoReader(message, 2)
            while (report.next()) {
                if (report.wireType != 2) continue
                val field = report.field
                val events = report.message()
                if (field == 3) {
                    val points = ArrayList<Map<Int, Long>>()
                    var index = 0
                    var action = 0
                    while (events.next()) when {
                        events.field == 1 && events.wireType == 2 -> points += ProtoReader.varints(events.bytes())
                        events.field == 2 && events.wireType == 0 -> index = events.int()
                        events.field == 3 && events.wireType == 0 -> action = events.int()
                    }
                    val name = TouchAction.entries.find { it.code == action }?.name ?: "$action"
                    lines += "input touch $name ${points.getOrNull(index)?.get(1)} ${points.getOrNull(index)?.get(2)}"
                } else if (field == 4 || field == 6) {
                    while (events.next()) {
                        if (events.field != 1 || events.wireType != 2) continue
                        val event = ProtoReader.varints(events.bytes())
                        lines += if (field == 4) "input key ${event[1]} ${if (event[2] == 1L) "down" else "up"}"
                            else "input scroll ${event[2]?.toInt()}"
                    }
                }
            }
            return lines
        }

        /**
         * Splits an Annex-B stream into the codec config (the SPS/PPS before the first slice) and
         * access units: a new unit starts at an AUD, SPS, PPS or SEI after a slice, or at a slice
         * whose first_mb_in_slice is 0 (its first bit is 1) after a slice.
         */
        fun accessUnits(h264: ByteArray): Pair<ByteArray, List<ByteArray>> {
            val config = ByteArrayOutputStream()
            val units = mutableListOf<ByteArray>()
            var current = ByteArrayOutputStream()
            var hasSlice = false
            var seenSlice = false
            for (nal in AnnexB.split(h264)) {
                val type = AnnexB.nalType(nal)
                val slice = type == 1 || type == 5
                val startsPicture = (slice && nal.size > 1 && nal[1].toInt() and 0x80 != 0) || type in 6..9
                if (hasSlice && startsPicture) {
                    units += current.toByteArray()
                    current = ByteArrayOutputStream()
                    hasSlice = false
                }
                val target = if (!seenSlice && (type == 7 || type == 8)) config else current
                target.write(START_CODE); target.write(nal)
                if (slice) { hasSlice = true; seenSlice = true }
            }
            if (hasSlice) units += current.toByteArray()
            return config.toByteArray() to units
        }

        private val START_CODE = byteArrayOf(0, 0, 0, 1)

        /** A TLS server with a fresh self-signed key; any client certificate is taken as it is. */
        fun serverEngines(): () -> SSLEngine {
            val identity = SelfSignedCertificate.generate("Android Auto stand-in", "stubs")
            val store = KeyStore.getInstance("PKCS12").apply { load(null) }
            store.setKeyEntry("phone", identity.keyPair.private, CharArray(0), arrayOf(identity.certificate))
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, CharArray(0))
            val anyClient = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, arrayOf(anyClient), null) }
            return {
                context.createSSLEngine().apply {
                    useClientMode = false
                    wantClientAuth = true
                    enabledProtocols = arrayOf("TLSv1.2")
                }
            }
        }
    }
}

/** `HeadUnitServerKt FILE.h264 [--port N] [--fps N]`: serves until the process is ended. */
fun main(args: Array<String>) {
    val file = args.firstOrNull()?.let(::File)
    if (file == null || !file.isFile) {
        System.err.println("usage: head-unit-server FILE.h264 [--port 5277] [--fps 30]")
        exitProcess(2)
    }
    fun option(name: String, default: Int) = args.indexOf(name).takeIf { it > 0 }?.let { args[it + 1].toInt() } ?: default
    val fps = option("--fps", 30)
    val server = HeadUnitServer(file.readBytes(), option("--port", 5277), if (fps > 0) 1000L / fps else 0) { println(it) }
    println("head-unit stand-in on 127.0.0.1:${server.port}, ${file.name}")
    Thread.currentThread().join()
}
