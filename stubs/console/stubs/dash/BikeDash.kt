/*
 * STAND-IN for the bike's dash (a device), for loopback runs and tests. It is not the product's
 * code: it plays the dash's side of com.albeto.bikelink's link with the same definitions the phone
 * uses (ControlMessage/ProbeMessages framing, MediaMessage framing, VideoFrameWire frames).
 *
 * It answers the probe on its probe port and, when no session of its own runs (so once for each
 * projection), dials back to the phone's control, media-control and media-data ports, sends its
 * CLIENT_INFO (a CFDL16 675SR-R that DashCatalog recognises, under its own huid and huName), checks
 * the phone's HUID signature against the phone's public key and sends CHECK_SN (its own serial),
 * then asks for a canvas and the stream, pulls frames with heartbeats, and checks what arrives is
 * H.264 (key frame with SPS first, SPS parsed), printing what it got. [BikeDashMdns] answers the
 * `_EasyConn._tcp.local` query.
 *
 * Start (see README): mvn -B -q test-compile exec:java -Dexec.classpathScope=test \
 *   -Dexec.mainClass=stubs.dash.BikeDashKt -Dexec.args="--host 127.0.0.1 --phone 127.0.0.1"
 */
package stubs.dash

import com.albeto.bikelink.control.ControlFrameDecoder
import com.albeto.bikelink.control.ControlMessage
import com.albeto.bikelink.control.ControlType
import com.albeto.bikelink.control.ProbeMessages
import com.albeto.bikelink.discovery.EasyConnService
import com.albeto.bikelink.json.JsonValue
import com.albeto.bikelink.media.MediaFrameDecoder
import com.albeto.bikelink.media.MediaMessage
import com.albeto.bikelink.media.MediaType
import com.albeto.bikelink.session.LinkPorts
import com.albeto.bikelink.util.Base64
import com.albeto.bikelink.util.i32Le
import com.albeto.bikelink.util.putI32Le
import com.albeto.bikelink.util.putU16Le
import com.albeto.bikelink.util.toHex
import com.albeto.bikelink.video.H264
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlin.concurrent.thread

class BikeDash(
    /** The dash's own address: the probe listens there and the dial-backs leave from it. */
    private val host: String = "127.0.0.1",
    private val phoneHost: String = "127.0.0.1",
    private val ports: LinkPorts = LinkPorts(),
    /** False plays a dash that accepts the probe and never dials back. */
    private val dialBack: Boolean = true,
    /** Frames to pull before [done] opens; pulling goes on after it. */
    private val framesWanted: Int = 10,
    private val canvas: Pair<Int, Int> = 800 to 386,
    private val clientInfo: JsonValue.Obj = clientInfo("STANDIN0001", "CFDL16-standin"),
    /** Sent in CHECK_SN once the phone's HUID answer is verified. */
    private val serial: String = "SN-STANDIN-0001",
    private val log: (String) -> Unit = { println("[dash] $it") },
) : Closeable {
    @Volatile var phoneInfo: JsonValue.Obj? = null
    @Volatile var huidVerified = false
    @Volatile var streamSize: Pair<Int, Int>? = null
    @Volatile var spsSize: Pair<Int, Int>? = null
    @Volatile var firstFrameWasKey: Boolean? = null
    val frames = AtomicInteger()
    val keyFrames = AtomicInteger()
    val probes = AtomicInteger()
    /** Opens once [framesWanted] frames were checked. */
    val done = CountDownLatch(1)

    private val closeables = CopyOnWriteArrayList<Closeable>()
    @Volatile private var closed = false
    /** The sockets of the session running now; a probe while none runs (a new projection) dials back. */
    @Volatile private var session: List<Socket>? = null

    fun start(): BikeDash {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(host, ports.probe))
        closeables += server
        log("probe port $host:${ports.probe}, phone at $phoneHost")
        thread(name = "dash-probe", isDaemon = true) {
            while (!closed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                socket.use { answerProbe(it) }
            }
        }
        return this
    }

    private fun answerProbe(socket: Socket) {
        val request = readControl(socket.getInputStream()) ?: return
        if (request.type != ControlType.PROBE) return
        probes.incrementAndGet()
        socket.getOutputStream().write(ProbeMessages.reply(true).encode())
        log("probe #${probes.get()} accepted" + if (dialBack) "" else " (will not dial back)")
        if (dialBack && session == null) {
            session = emptyList()
            thread(name = "dash-session", isDaemon = true) {
                try { runSession() } catch (e: Exception) { if (!closed) log("session ended: $e") } finally {
                    session?.forEach { closeables -= it; runCatching { it.close() } }
                    session = null
                    if (!closed) log("session over after ${frames.get()} frames")
                }
            }
        }
    }

    private fun dial(port: Int): Socket = Socket().also {
        it.bind(InetSocketAddress(host, 0))
        it.connect(InetSocketAddress(phoneHost, port), 2000)
        it.tcpNoDelay = true
        closeables += it
        session = session.orEmpty() + it
    }

    private fun runSession() {
        val control = dial(ports.control)
        val mediaControl = dial(ports.mediaControl)
        val data = dial(ports.mediaData)
        frames.set(0)
        log("dialed back to ${ports.control}/${ports.mediaControl}/${ports.mediaData}")
        control.getOutputStream().write(ControlMessage.of(ControlType.CLIENT_INFO, clientInfo).encode())
        val answered = CountDownLatch(1)
        thread(name = "dash-control", isDaemon = true) { controlLoop(control, answered) }
        val configured = CountDownLatch(1)
        thread(name = "dash-media-control", isDaemon = true) { mediaControlLoop(mediaControl, configured) }
        // The canvas and the stream are asked for once the phone has answered the HUID check.
        answered.await(10, TimeUnit.SECONDS)
        val out = mediaControl.getOutputStream()
        val canvasBody = ByteArray(30)
        putU16Le(canvasBody, 0, canvas.first)
        putU16Le(canvasBody, 2, canvas.second)
        putI32Le(canvasBody, 4, 30)
        synchronized(out) {
            out.write(MediaMessage(MediaType.CANVAS, canvasBody, 1).encode())
            out.write(MediaMessage(MediaType.VERSION, ByteArray(0), 2).encode())
            out.write(MediaMessage(MediaType.EXTENDED_CONFIG, "{}".encodeToByteArray(), 3).encode())
            out.write(MediaMessage(MediaType.START_STREAM, ByteArray(0), 4).encode())
        }
        thread(name = "dash-heartbeat", isDaemon = true) {
            while (!closed) {
                Thread.sleep(1000)
                try { synchronized(out) { out.write(MediaMessage(MediaType.HEARTBEAT).encode()) } } catch (_: Exception) { break }
            }
        }
        // Pulling starts once the phone has answered the configuration sent just before START_STREAM.
        configured.await(10, TimeUnit.SECONDS)
        pullLoop(data)
    }

    private fun controlLoop(socket: Socket, answered: CountDownLatch) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        while (!closed) {
            val message = readControl(input) ?: break
            val body = message.json()
            when (message.type) {
                ControlType.PHONE_INFO -> { phoneInfo = body; log("PHONE_INFO ${body?.encode()}") }
                ControlType.HUID_ANSWER -> {
                    huidVerified = verify(body)
                    log("HUID answer " + if (huidVerified) "verified" else "REJECTED")
                    if (huidVerified) {
                        out.write(ControlMessage.of(ControlType.CHECK_SN, JsonValue.obj("serial" to serial)).encode())
                    }
                    answered.countDown()
                }
                ControlType.CLOCK_QUERY -> out.write(
                    ControlMessage.of(ControlType.CLOCK_REPLY, JsonValue.obj("epochMs" to System.currentTimeMillis())).encode(),
                )
                else -> log("control message ${message.type}")
            }
        }
    }

    /** The phone wraps our HUID in a PKCS#1 type-1 block under its private key; its public key opens it. */
    private fun verify(body: JsonValue.Obj?): Boolean = try {
        val der = Base64.decode((body?.get("publicKey") as JsonValue.Str).value)!!
        val signature = Base64.decode((body["signature"] as JsonValue.Str).value)!!
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
        val huid = (clientInfo["huid"] as JsonValue.Str).value
        cipher.doFinal(signature).contentEquals(huid.encodeToByteArray())
    } catch (e: Exception) {
        false
    }

    private fun mediaControlLoop(socket: Socket, configured: CountDownLatch) {
        val decoder = MediaFrameDecoder()
        val input = socket.getInputStream()
        val buffer = ByteArray(4096)
        while (!closed) {
            val n = try { input.read(buffer) } catch (_: Exception) { -1 }
            if (n < 0) break
            decoder.feed(buffer, 0, n) { m ->
                when (m.type) {
                    MediaType.CANVAS -> {
                        streamSize = m.body.u16(4) to m.body.u16(6)
                        log("canvas reply: encoder ${m.body.i32Le(0)}, stream ${streamSize}")
                    }
                    MediaType.HEARTBEAT -> Unit
                    MediaType.VERSION -> log("version reply: ${m.body.toHex()}")
                    else -> {
                        log("media reply type ${m.type}: ${m.body.decodeToString()}")
                        if (m.type == MediaType.EXTENDED_CONFIG) configured.countDown()
                    }
                }
            }
        }
    }

    /** Pulls, reads one length-prefixed access unit, checks it; re-pulls after a silent second. */
    private fun pullLoop(socket: Socket) {
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        var token = 0
        while (!closed) {
            out.write(MediaMessage(MediaType.PULL_FRAME, ByteArray(0), ++token).encode())
            socket.soTimeout = 1000
            val prefix = ByteArray(4)
            val got = try { readFully(input, prefix, 0) } catch (_: SocketTimeoutException) { continue }
            if (got < 0) break
            socket.soTimeout = 0
            val au = ByteArray(prefix.i32Le(0))
            if (readFully(input, au, 0) < 0) break
            check(au)
        }
    }

    private fun check(au: ByteArray) {
        val info = H264.inspect(au)
        val n = frames.incrementAndGet()
        if (info.hasIdr) keyFrames.incrementAndGet()
        if (n == 1) {
            firstFrameWasKey = info.hasIdr && info.parameterSetsBeforeIdr
            spsSize = H264.findSps(au, info)?.let { it.width to it.height }
        }
        log("frame $n: ${au.size} bytes, ${info.nalUnits.size} NAL units" +
            (if (info.hasIdr) ", key frame" else "") + (if (n == 1) ", SPS ${spsSize}" else ""))
        if (n == framesWanted) done.countDown()
    }

    override fun close() {
        closed = true
        closeables.forEach { runCatching { it.close() } }
    }

    companion object {
        /** The CLIENT_INFO of a CFDL16 675SR-R dash (DashCatalog's family) with its own [huid] and [huName]. */
        fun clientInfo(huid: String, huName: String): JsonValue.Obj = JsonValue.obj(
            "huName" to huName, "huid" to huid, "channel" to "37416",
            "sdkVersion" to "0.9.29.1", "packageName" to "linux_no_package", "versionName" to "1.0.0",
            "enableSockServerAuth" to false, "supportScreenTouch" to false,
        )

        /** The dash of another bike: [huid] and [huName] as it reports them. */
        @JvmStatic fun named(huid: String, huName: String) = BikeDash(clientInfo = clientInfo(huid, huName), serial = "SN-$huid")

        fun readControl(input: InputStream): ControlMessage? {
            val decoder = ControlFrameDecoder(65_536)
            val buffer = ByteArray(1)
            var message: ControlMessage? = null
            // Byte by byte, so nothing of the next message is consumed.
            while (message == null) {
                if (input.read(buffer) < 0) return null
                decoder.feed(buffer, 0, 1) { message = it }
            }
            return message
        }

        /** Fills [into] from [from]; -1 at end of stream. A timeout before the first byte propagates. */
        private fun readFully(input: InputStream, into: ByteArray, from: Int): Int {
            var fill = from
            while (fill < into.size) {
                val n = try { input.read(into, fill, into.size - fill) } catch (e: SocketTimeoutException) {
                    if (fill == 0) throw e else continue
                }
                if (n < 0) return -1
                fill += n
            }
            return fill
        }

        private fun ByteArray.u16(offset: Int) = (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
    }
}

/** Answers the `_EasyConn._tcp.local` PTR query on [udpPort] with PTR, SRV (the probe port) and A ([host]). */
class BikeDashMdns(
    private val host: String,
    udpPort: Int,
    private val probePort: Int,
    private val log: (String) -> Unit = { println("[dash-mdns] $it") },
) : Closeable {
    private val socket = DatagramSocket(InetSocketAddress(host, udpPort))
    val port: Int get() = socket.localPort

    fun start(): BikeDashMdns {
        thread(name = "dash-mdns", isDaemon = true) {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { socket.receive(packet) } catch (_: Exception) { break }
                if (!asksForService(buffer.copyOf(packet.length))) continue
                val answer = answer()
                socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                log("answered ${packet.socketAddress}: ${EasyConnService.SERVICE_TYPE} at $host:$probePort")
            }
        }
        return this
    }

    private fun asksForService(q: ByteArray): Boolean {
        if (q.size < 12 || ((q[2].toInt() and 0x80) != 0)) return false // not a query
        val labels = ArrayList<String>()
        var i = 12
        while (i < q.size && q[i].toInt() != 0) {
            val len = q[i].toInt() and 0xFF
            if (len >= 64 || i + 1 + len > q.size) return false
            labels += q.decodeToString(i + 1, i + 1 + len)
            i += 1 + len
        }
        return labels.joinToString(".").equals(EasyConnService.SERVICE_TYPE, ignoreCase = true)
    }

    private fun answer(): ByteArray {
        val service = EasyConnService.SERVICE_TYPE
        val instance = "BikeDash.$service"
        val target = "bikedash.local"
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0, 0, 0x84.toByte(), 0, 0, 0, 0, 3, 0, 0, 0, 0)) // response, 3 answers
        record(out, service, 12, name(instance))
        record(out, instance, 33, byteArrayOf(0, 0, 0, 0, (probePort shr 8).toByte(), probePort.toByte()) + name(target))
        record(out, target, 1, InetAddress.getByName(host).address)
        return out.toByteArray()
    }

    private fun record(out: ByteArrayOutputStream, owner: String, type: Int, data: ByteArray) {
        out.write(name(owner))
        out.write(byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 0, 120, (data.size shr 8).toByte(), data.size.toByte()))
        out.write(data)
    }

    private fun name(dotted: String): ByteArray {
        val out = ByteArrayOutputStream()
        for (label in dotted.split('.')) {
            val bytes = label.encodeToByteArray()
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        return out.toByteArray()
    }

    override fun close() = socket.close()
}

/** `--host H --phone P --frames N --mdns UDPPORT --no-dial-back`; runs until killed. */
fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val host = arg("--host") ?: "127.0.0.1"
    val dash = BikeDash(
        host = host,
        phoneHost = arg("--phone") ?: "127.0.0.1",
        dialBack = "--no-dial-back" !in args,
        framesWanted = arg("--frames")?.toInt() ?: 100,
    ).start()
    arg("--mdns")?.let { BikeDashMdns(host, it.toInt(), LinkPorts().probe).start() }
    dash.done.await()
    println("[dash] ${dash.frames.get()} frames, ${dash.keyFrames.get()} key frames, first key=${dash.firstFrameWasKey}, SPS ${dash.spsSize}, HUID verified=${dash.huidVerified}")
    Thread.currentThread().join()
}
