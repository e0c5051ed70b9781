package com.albeto.aareceiver.tools

import com.albeto.aareceiver.tls.SelfSignedCertificate
import java.io.File
import java.io.PrintStream

/**
 * Generates the receiver's self-signed TLS certificate and prints its fields
 * for inspection.
 *
 * Writes `hu-cert.pem` and `hu-key.pem` into the target folder:
 * ```
 * GenCert.run(arrayOf("/abs/path/to/folder"), System.out, System.err)
 * ```
 */
object GenCert {
    /** File name for the certificate, relative to the output folder. */
    const val CERTIFICATE_FILE = "hu-cert.pem"

    /** File name for the private key, relative to the output folder. */
    const val KEY_FILE = "hu-key.pem"

    private const val USAGE =
        "usage: gen-cert <output-folder> [--cn NAME] [--org NAME] " +
            "[--days N] [--x509v3] [--force]"

    /**
     * Run the generator with CLI [args]; returns the process exit code (0 =
     * success, 1 = the folder cannot be created or the files already exist
     * without `--force`, 2 = bad usage). Errors are reported on [err].
     */
    fun run(args: Array<String>, out: PrintStream, err: PrintStream): Int {
        var commonName = "Example Vendor head unit"
        var organization = "Example Vendor"
        // Default lifetime of ten years; --days only accepts 1 to 36500.
        var days = 3650
        var force = false
        var x509v3 = false
        var folder: String? = null

        // An index loop rather than for-each, because --cn, --org and --days consume the following
        // argument through ++i.
        var i = 0
        while (i < args.size) {
            when (val arg = args[i]) {
                "--force" -> force = true
                "--cn" -> commonName = args.getOrNull(++i) ?: return usage(err)
                "--org" -> organization = args.getOrNull(++i) ?: return usage(err)
                "--days" -> days = args.getOrNull(++i)?.toIntOrNull()?.takeIf { it in 1..36500 }
                    ?: return usage(err)
                "--x509v3" -> x509v3 = true
                else -> {
                    // A second positional argument or any unknown option
                    // (e.g. a stray --chn typo) is a usage error, not a
                    // silently accepted output folder.
                    if (arg.startsWith("--") || folder != null) return usage(err)
                    // The first bare argument becomes the output folder.
                    folder = arg
                }
            }
            i++
        }
        val targetFolder = folder ?: return usage(err)

        val folderFile = File(targetFolder)
        // isDirectory is checked first, because mkdirs returns false for a folder that already
        // exists.
        if (!(folderFile.isDirectory || folderFile.mkdirs())) {
            err.println("gen-cert: cannot create folder ${folderFile.absolutePath}")
            return 1
        }
        val certificateFile = File(folderFile, CERTIFICATE_FILE)
        val keyFile = File(folderFile, KEY_FILE)
        // Fail before generating anything, so a run without --force that
        // collides never spends time on key generation.
        if (!force && (certificateFile.exists() || keyFile.exists())) {
            err.println(
                "gen-cert: $CERTIFICATE_FILE or $KEY_FILE already exists in " +
                    "${folderFile.absolutePath} (use --force)",
            )
            return 1
        }

        val generated = SelfSignedCertificate.generate(commonName, organization, days, x509v3)
        // The certificate is written before the key, so a failure writing the key leaves the
        // certificate behind and a rerun then needs --force.
        certificateFile.writeText(generated.certificatePem, Charsets.US_ASCII)
        keyFile.writeText(generated.privateKeyPem, Charsets.US_ASCII)

        val saved = generated.certificate
        out.println("Wrote ${certificateFile.absolutePath}")
        out.println("Wrote ${keyFile.absolutePath} (private key: keep it out of version control)")
        out.println("  subject    : ${saved.subjectX500Principal.name}")
        out.println("  issuer     : ${saved.issuerX500Principal.name} (self-signed)")
        out.println("  version    : X.509 v${saved.version}")
        // The key description is fixed text; only the signature algorithm is read from the
        // certificate.
        out.println("  key        : RSA 2048, signature ${saved.sigAlgName}")
        out.println("  valid from : ${saved.notBefore.toInstant()}")
        out.println("  valid until: ${saved.notAfter.toInstant()}")
        return 0
    }

    /** Prints the usage line on [err] and returns the usage-error exit code. */
    private fun usage(err: PrintStream): Int {
        err.println(USAGE)
        // Exit code 2 tells bad usage apart from the file-system failures that return 1.
        return 2
    }
}
