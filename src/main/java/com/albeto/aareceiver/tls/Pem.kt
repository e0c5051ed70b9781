package com.albeto.aareceiver.tls

import java.util.Base64

/** PEM armoring for the DER blobs produced elsewhere in this package. */
internal object Pem {
    fun encode(
        label: String,
        der: ByteArray,
    ): String = buildString {
        append("-----BEGIN ").append(label).append("-----\n")
        // The MIME encoder wraps at 64 characters with bare LF separators, the usual PEM line
        // layout.
        append(Base64.getMimeEncoder(64, "\n".toByteArray(Charsets.US_ASCII)).encodeToString(der))
        append("\n-----END ").append(label).append("-----\n")
    }

    /**
     * Decodes every block bearing [label] in concatenated PEM text, in order. Blocks with other
     * labels and any text between blocks are skipped.
     */
    fun blocks(
        text: String,
        label: String,
    ): List<ByteArray> {
        val begin = "-----BEGIN $label-----"
        val end = "-----END $label-----"
        val results = mutableListOf<ByteArray>()
        var searchFrom = 0
        while (true) {
            val start = text.indexOf(begin, searchFrom)
            if (start < 0) return results
            // Searching from the BEGIN means an earlier END cannot match. If no END follows,
            // indexOf gives -1 and the require fails.
            val stop = text.indexOf(end, start)
            require(stop > start) { "unterminated PEM block" }
            results.add(
                Base64.getMimeDecoder().decode(text.substring(start + begin.length, stop)),
            )
            // Resumes after this END, so the next block with the same label is found.
            searchFrom = stop + end.length
        }
    }
}
