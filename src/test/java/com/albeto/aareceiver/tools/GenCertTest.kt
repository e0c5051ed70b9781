/*
 * Runs the gen-cert tool in-process on a temporary folder and checks its files and exit codes. The
 * certificate and key it writes must load as one TlsIdentity. It must refuse to overwrite them
 * without --force. It must reject bad arguments with code 2 and a usage text on the error stream.
 */
package com.albeto.aareceiver.tools

import com.albeto.aareceiver.tls.TlsIdentity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.security.Signature
import org.junit.Assert.assertEquals
import org.junit.Test

class GenCertTest {
    private val err = ByteArrayOutputStream()

    /**
     * Standard output is discarded, while err collects the error text across every call in the
     * test.
     */
    private fun run(vararg args: String) = GenCert.run(arrayOf(*args), PrintStream(ByteArrayOutputStream()), PrintStream(err))

    @Test
    fun writesAMatchingPairRefusesToOverwriteAndRejectsBadUsage() {
        // out does not exist yet, so the tool has to create the folder itself.
        val folder = File(Files.createTempDirectory("gen-cert").toFile(), "out")
        assertEquals(0, run(folder.path, "--cn", "Teste", "--x509v3"))
        val cert = File(folder, "hu-cert.pem")
        val identity = TlsIdentity.fromPem(cert.readText(), File(folder, "hu-key.pem").readText())
        val leaf = identity.certificateChain.single()
        assertEquals(3, leaf.version)
        // verify throws if the certificate is not signed by its own key.
        leaf.verify(leaf.publicKey)
        // The key belongs to the certificate: what it signs, the certificate's key verifies.
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(identity.privateKey); update(1); sign()
        }
        assertEquals(true, Signature.getInstance("SHA256withRSA").run { initVerify(leaf); update(1); verify(signature) })

        val before = cert.readText()
        // Existing files give exit 1, and the certificate must stay byte for byte unchanged.
        assertEquals(1, run(folder.path))
        assertEquals(before, cert.readText())
        assertEquals(0, run(folder.path, "--force"))

        // Each of these is a usage error: no folder, an unknown option, zero days and an extra
        // argument.
        assertEquals(2, run())
        assertEquals(2, run(folder.path, "--chn", "x"))
        assertEquals(2, run(folder.path, "--days", "0"))
        assertEquals(2, run(folder.path, "other"))
        assertEquals(true, err.toString().contains("usage: gen-cert"))
    }
}
