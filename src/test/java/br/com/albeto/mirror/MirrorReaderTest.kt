/*
 * Round-trips capture-link messages: MirrorWire encodes each as a frame with a one-byte type and a
 * four-byte length before the payload, and MirrorReader rebuilds them from bytes fed in any split.
 * Junk yields one Malformed, after which that reader returns nothing. The last test puts
 * MirrorSession between two readers: messages it sends are encoded and read back as if by the
 * capture side, and messages from the capture are fed into it, checking what it sends, delivers
 * and ends with.
 */
package br.com.albeto.mirror

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The capture link: frames MirrorWire writes, read back by MirrorReader, and a session over them. */
class MirrorReaderTest {

    private fun stream(vararg messages: MirrorMessage): ByteArray =
        messages.fold(ByteArray(0)) { acc, m -> acc + MirrorWire.encode(m) }

    /** Feeds [bytes] in [chunk]-sized pieces, as a socket may deliver them. */
    private fun MirrorReader.feedAll(bytes: ByteArray, chunk: Int): List<MirrorMessage> =
        bytes.toList().chunked(chunk).flatMap { feed(it.toByteArray()) }

    @Test
    fun decodesAnEncodedStreamSplitAnywhere() {
        val source = MirrorSource(1080, 2400, 6)
        val plan = MirrorFit.plan(source, 800, 480, MirrorFitMode.FILL, true)!!
        val sent = listOf(
            MirrorMessage.Hello(1), MirrorMessage.Source(source), MirrorMessage.Plan(source, plan),
            MirrorMessage.Config(MirrorFormat(800, 480, 30, 2_000_000, true)), MirrorMessage.Rate(10, 900_000),
            MirrorMessage.KeyFrame, MirrorMessage.Stop(MirrorStopReason.STALLED),
            MirrorMessage.End(MirrorEndReason.ENCODER), MirrorMessage.Log("câmera ok"),
        )
        val video = MirrorMessage.Video(true, byteArrayOf(0, 0, 0, 1, 0x65, -0x78))
        // Chunks of 7 bytes split headers and payloads across calls.
        val got = MirrorReader().feedAll(stream(*sent.toTypedArray(), video), 7)

        // All but the video compare by value; its byte array is compared separately below.
        assertEquals(sent, got.dropLast(1))
        val v = got.last() as MirrorMessage.Video
        assertTrue(v.keyFrame)
        assertArrayEquals(video.accessUnit, v.accessUnit)
    }

    @Test
    fun junkIsMalformedAndBreaksTheStream() {
        val hello = MirrorWire.encode(MirrorMessage.Hello(1))
        val unknownType = byteArrayOf(99, 0, 0, 0, 0)
        val reader = MirrorReader()
        // After Malformed the reader stops: the hello behind the junk is dropped, and so is
        // anything fed later.
        assertEquals(listOf(MirrorMessage.Hello(1), MirrorMessage.Malformed), reader.feed(hello + unknownType + hello))
        assertEquals(emptyList<MirrorMessage>(), reader.feed(hello))

        // A length past 1 MiB, a short payload, a flag that is not 0/1, text that is not UTF-8.
        assertEquals(listOf(MirrorMessage.Malformed), MirrorReader().feed(byteArrayOf(1, 0, 0x20, 0, 0)))
        assertEquals(MirrorMessage.Malformed, MirrorWire.decode(hello[0].toInt(), byteArrayOf(0, 0, 1)))
        // Byte 5 is the first payload byte, the key-frame flag; 2 is neither 0 nor 1.
        val video = MirrorWire.encode(MirrorMessage.Video(false, byteArrayOf(9))).also { it[5] = 2 }
        assertEquals(listOf(MirrorMessage.Malformed), MirrorReader().feed(video))
        // 0xC3 must be followed by a continuation byte, which 0x28 is not, so the text is not
        // valid UTF-8.
        val log = MirrorWire.encode(MirrorMessage.Log("ok")).also { it[5] = 0xC3.toByte(); it[6] = 0x28 }
        assertEquals(listOf(MirrorMessage.Malformed), MirrorReader().feed(log))
        // Unknown reasons are not junk: they read as the defaults the enums name.
        val stop = MirrorWire.encode(MirrorMessage.Stop(MirrorStopReason.PROTOCOL)).also { it[8] = 77 }
        assertEquals(listOf(MirrorMessage.Stop(MirrorStopReason.RIDER)), MirrorReader().feed(stop))
    }

    @Test
    fun sessionTalksToTheCaptureThroughTheWire() {
        val peer = MirrorReader()
        val toCapture = ArrayList<MirrorMessage>()
        val delivered = ArrayList<Boolean>()
        var hungUp = 0
        // send() runs each outgoing message through the wire and a reader, so toCapture holds what
        // the capture side would read.
        val session = MirrorSession(object : MirrorActions {
            override fun send(message: MirrorMessage) { toCapture += peer.feed(MirrorWire.encode(message)) }
            override fun deliver(accessUnit: ByteArray, keyFrame: Boolean) { delivered += keyFrame }
            override fun show(mirror: Boolean) {}
            override fun listen(on: Boolean) {}
            override fun changed(state: MirrorState, end: MirrorEnd, portrait: Boolean) {}
            override fun log(line: String) {}
            override fun hangUp() { hungUp++ }
        })
        val format = MirrorFormat(800, 480, 30, 2_000_000, true)
        session.dashReady(0, format)
        session.captureConnected(10)
        val fromCapture = MirrorReader().feed(
            stream(MirrorMessage.Hello(1), MirrorMessage.Video(false, byteArrayOf(1)), MirrorMessage.Video(true, byteArrayOf(2))),
        )
        fromCapture.forEach { session.received(20, it) }
        assertEquals(MirrorState.ON, session.state)
        // The non-key frame before the first key frame is dropped.
        assertEquals(listOf(true), delivered) // nothing before the first key frame
        // After the capture's hello, the session sent only the dash's format.
        assertEquals(listOf<MirrorMessage>(MirrorMessage.Config(format)), toCapture)

        session.received(30, MirrorMessage.Malformed)
        assertEquals(MirrorMessage.Stop(MirrorStopReason.PROTOCOL), toCapture.last())
        assertEquals(1, hungUp)
        // A malformed message makes the session send Stop(PROTOCOL), hang up once, and return to
        // READY with PROTOCOL as its last end.
        assertEquals(MirrorState.READY to MirrorEnd.PROTOCOL, session.state to session.lastEnd)
    }
}
