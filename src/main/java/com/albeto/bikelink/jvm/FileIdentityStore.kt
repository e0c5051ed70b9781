package com.albeto.bikelink.jvm

import com.albeto.bikelink.identity.IdentityRecord
import com.albeto.bikelink.identity.IdentityStore
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Durable [IdentityStore] backed by a java.util.Properties file. Survives a JVM
 * restart, unlike [com.albeto.bikelink.identity.InMemoryIdentityStore].
 *
 * Each dash's record is one fixed set of keys derived from the dash key, so all
 * dashes share a single file. Saves write a sibling temp file and move it over
 * the target, so a crash mid-save leaves the previous record rather than a torn
 * one. A corrupt or unreadable file degrades to "no record" instead of throwing.
 */
class FileIdentityStore(private val file: Path) : IdentityStore {

    /**
     * One lock serializes load and save within this instance, so a save's read-modify-write of the
     * shared file never interleaves with another. Separate instances on the same path do not share
     * it.
     */
    private val lock = Any()

    override fun load(dashKey: String): IdentityRecord? = synchronized(lock) {
        val props = read()
        val prefix = keyPrefix(dashKey)
        // The unconfirmed key marks presence: without it the dash has no record, even if its other
        // keys exist.
        val unconfirmed = props.getProperty("$prefix.unconfirmed") ?: return@synchronized null
        // A non-numeric count reads as 0 and a negative one is clamped to 0. Any value other than
        // "true" reads as false.
        IdentityRecord(
            primaryConfirmed = props.getProperty("$prefix.confirmed") == "true",
            unconfirmedInRow = unconfirmed.toIntOrNull()?.coerceAtLeast(0) ?: 0,
            useFallback = props.getProperty("$prefix.fallback") == "true",
        )
    }

    override fun save(dashKey: String, record: IdentityRecord) {
        synchronized(lock) {
            // The whole file is re-read so the records of other dashes survive when this one is
            // rewritten.
            val props = read()
            val prefix = keyPrefix(dashKey)
            props.setProperty("$prefix.confirmed", record.primaryConfirmed.toString())
            props.setProperty("$prefix.unconfirmed", record.unconfirmedInRow.toString())
            props.setProperty("$prefix.fallback", record.useFallback.toString())

            // The temp file sits in the same directory as the target.
            val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.newOutputStream(tmp).use { props.store(it, null) }
            // Unlike read, write and move failures propagate to the caller.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun read(): Properties {
        val props = Properties()
        // A missing file or a directory counts as an empty store.
        if (!Files.isRegularFile(file)) return props
        try {
            Files.newInputStream(file).use { props.load(it) }
        } catch (_: IOException) {
            props.clear() // unreadable -> start fresh, never throw
        } catch (_: IllegalArgumentException) {
            // A malformed \uxxxx escape in the file should degrade, not throw.
            props.clear()
        }
        return props
    }

    /** A Properties key safe for any dash key: the bytes, hex-encoded. */
    private fun keyPrefix(dashKey: String): String =
        "dash." + dashKey.encodeToByteArray()
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
