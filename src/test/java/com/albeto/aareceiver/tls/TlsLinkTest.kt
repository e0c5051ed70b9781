/*
 * Tests TlsLink by running a client and a HeadUnitServer engine against each other through two
 * in-memory queues, with the server handshake on its own thread. After the handshake, a damaged
 * record must surface as SessionEndedException with TLS_FAILED. A peer that answers in plain HTTP
 * must do the same.
 */
package com.albeto.aareceiver.tls

import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.TlsConfig
import com.albeto.aareceiver.wire.SessionEndedException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import stubs.headunit.HeadUnitServer

class TlsLinkTest {
    private val config = TlsConfig(SelfSignedCertificate.generate(keyBits = 1024).toIdentity())

    /**
     * fail throws AssertionError, which this catch does not take, so a block that returns normally
     * fails the test.
     */
    private fun assertTlsFailed(block: () -> Unit) {
        try {
            block()
            fail("expected TLS_FAILED")
        } catch (e: SessionEndedException) {
            assertEquals(EndReason.TLS_FAILED, e.reason)
        }
    }

    @Test
    fun recordsThatAreCutOrAlteredEndTheSessionAsTlsFailed() {
        val toServer = LinkedBlockingQueue<ByteArray>()
        val toClient = LinkedBlockingQueue<ByteArray>()
        val client = TlsLink(config)
        val server = TlsLink(HeadUnitServer.serverEngines()())
        // poll waits up to 5 s, and !! turns a missing record into an exception instead of a hang.
        val serverSide = Thread { server.handshake({ toClient += it }, { toServer.poll(5, TimeUnit.SECONDS)!! }) }
        serverSide.start()
        client.handshake({ toServer += it }, { toClient.poll(5, TimeUnit.SECONDS)!! })
        // join returns after 5 s even if the server thread has not finished.
        serverSide.join(5_000)
        assertEquals("TLSv1.2", client.negotiatedProtocol)

        val message = ByteArray(3000) { it.toByte() }
        // A 3000-byte message survives one encrypt and decrypt round trip.
        assertArrayEquals(message, client.decrypt(server.encrypt(message)))
        val record = server.encrypt(message)
        // copyOf drops the last byte into a new array and leaves record whole, so the next step
        // alters the complete record.
        assertTlsFailed { client.decrypt(record.copyOf(record.size - 1)) }
        record[record.size - 1] = (record[record.size - 1] + 1).toByte()
        assertTlsFailed { client.decrypt(record) }
    }

    @Test
    fun aPeerThatDoesNotSpeakTlsFailsTheHandshake() {
        // Every read returns the same HTTP reply, and everything written is dropped.
        assertTlsFailed { TlsLink(config).handshake({}, { "HTTP/1.1 400 Bad Request\r\n\r\n".toByteArray() }) }
    }
}
