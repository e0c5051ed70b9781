package br.com.albeto.projection.session

import br.com.albeto.projection.HomeTestFlags

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.text.Charsets

/**
 * Debug dump: when the test flag [FLAG] is present, writes every encoded Annex-B
 * unit offered to `dir/video-dump.h264` byte for byte, with `video-dump.txt`
 * indexing the units (number, ms since the first unit, size, keyframe flag).
 *
 *  - The per-unit work on the caller's thread is a limit check under the lock;
 *    the bytes are written from [worker].
 *  - The dump ends on its own after [maxMs] ms or [maxBytes] bytes, or on `close()`.
 *  - A failure stops the dump, never the caller: every entry point latches
 *    `failed` and turns the error into a log line.
 */
class EncodedVideoDump(
    private val dir: File,
    private val log: (String) -> Unit,
    private val nowMs: () -> Long,
    /** Runs the file work; must run tasks in submission order. */
    private val worker: Executor,
    private val onFinished: () -> Unit = {},
    private val maxBytes: Long = MAX_BYTES,
    private val maxMs: Long = MAX_MS,
    private val open: (File) -> OutputStream = { FileOutputStream(it) },
) {
    // Guards the start/accept state, the accepted counters and firstAtMs.
    private val lock = Any()
    private var started = false
    @Volatile private var accepting = false
    @Volatile private var failed = false   // latched — after one failure nothing more is ever written
    private var finished = false // worker-only

    private var accepted = 0        // units queued for the worker (under the lock)
    private var acceptedBytes = 0L  // their bytes — what the size limit measures
    private var written = 0         // units written to the file (worker-only)
    private var writtenBytes = 0L

    // The time limit measures the span of the captured range, starting at the
    // first unit, so a dump armed late still gets its full window.
    private var firstAtMs = -1L // held under the lock

    // Opened and written on the worker.
    private var video: OutputStream? = null
    private var index: OutputStream? = null

    val active: Boolean get() = accepting

    fun start() {
        synchronized(lock) {
            if (started) return
            started = true
            accepting = true
        }
        say("[VIDEO] $FLAG: writing the encoded stream to $VIDEO_FILE")
        handOver {
            video = BufferedOutputStream(open(File(dir, VIDEO_FILE)), BUFFER_BYTES)
            index = BufferedOutputStream(open(File(dir, INDEX_FILE)))
        }
    }

    /** One encoded Annex-B unit; queued for the worker unless a limit ends the dump. */
    fun offer(unit: ByteArray) {
        // Unlocked fast path on the volatile flag; it is checked again under the lock.
        if (!accepting) return
        try {
            synchronized(lock) {
                if (!accepting) return
                val now = nowMs()
                if (firstAtMs < 0L) firstAtMs = now
                val spanMs = now - firstAtMs
                // The span counts from the first accepted unit. With the first unit at 1000 ms, a
                // unit at 21000 ms has a 20000 ms span and ends the dump, and that unit is not
                // written.
                if (spanMs >= maxMs) return endLocked("${maxMs / 1000} s reached")
                // A unit that would cross the limit ends the dump unwritten. With 6291456 allowed
                // and 6200000 accepted, a 100000-byte unit (6300000 total) ends it. A unit that
                // lands exactly on the limit is kept.
                if (acceptedBytes + unit.size > maxBytes) {
                    // Integer division, so the default limit reads "6 MB reached".
                    return endLocked("${maxBytes / 1048576} MB reached")
                }
                val number = accepted++
                acceptedBytes += unit.size
                // Queued while the lock is held, so the worker sees units in the same order as
                // their numbers. The task keeps `unit` itself and reads its bytes later on the
                // worker.
                handOver { write(number, spanMs, unit) }
            }
        } catch (t: Throwable) { fail(t) }
    }

    /** Finishes the dump from a projection teardown; a no-op once it already ended. */
    fun close() {
        try {
            synchronized(lock) { if (accepting) endLocked("projection stopped") }
        } catch (t: Throwable) { fail(t) }
    }

    // All three callers hold [lock]: the end is decided AND queued atomically, so a
    // unit can never slip in between the decision and the end marker.
    private fun endLocked(reason: String) {
        accepting = false
        handOver { finish(reason) }
    }

    /**
     * Queues [task] on [worker]; the task is skipped once the dump failed. A failure
     * of the task or of the execute call itself stops the dump through fail().
     */
    private fun handOver(task: () -> Unit) {
        // Tasks already queued when the dump fails are skipped rather than run.
        try { worker.execute { if (!failed) runCatching(task).onFailure { fail(it) } } }
        catch (t: Throwable) { fail(t) }
    }

    // worker-only -----------------------------------------------------------------

    private fun write(number: Int, atMs: Long, bytes: ByteArray) {
        // Streams are null after finish() or when opening failed, so a late write does nothing.
        val out = video ?: return
        val ix = index ?: return
        out.write(bytes)
        // Offsets follow from the cumulative size column; the keyframe flag marks
        // an IDR NAL (type 5) in the unit.
        val key = if (holdsKeyFrame(bytes)) 1 else 0
        ix.write("$number,$atMs,${bytes.size},$key\n".toByteArray(Charsets.US_ASCII))
        written++
        writtenBytes += bytes.size
        // Flushed every FLUSH_EVERY_UNITS units rather than per unit.
        if (written % FLUSH_EVERY_UNITS == 0) { out.flush(); ix.flush() }
    }

    private fun finish(reason: String) {
        if (finished) return
        finished = true
        val out = video
        val ix = index
        video = null
        index = null
        // The finally closes both again quietly, so index is still closed if closing video threw.
        // That throw still reaches handOver() and ends in fail().
        try { out?.close(); ix?.close() }
        finally { runCatching { out?.close() }; runCatching { ix?.close() } }
        say("[VIDEO] video-dump: closed $VIDEO_FILE after $written units, $writtenBytes bytes ($reason)")
        done()
    }

    private fun fail(t: Throwable) {
        // Acceptance is switched off on every call, but only the first failure logs and calls
        // onFinished.
        synchronized(lock) {
            accepting = false
            if (failed) return
            failed = true
        }
        runCatching { video?.close() }
        runCatching { index?.close() }
        say("[VIDEO] video-dump: stopped, the dump could not be written (${t.javaClass.simpleName})")
        done()
    }

    private fun done() { runCatching { onFinished() } }
    private fun say(line: String) { runCatching { log(line) } }

    companion object {
        const val FLAG = "video-dump.flag"
        const val VIDEO_FILE = "video-dump.h264"
        const val INDEX_FILE = "video-dump.txt"

        /** Default limits: 6 MiB or 20 s of stream, whichever comes first. */
        const val MAX_BYTES = 6L * 1024 * 1024
        const val MAX_MS = 20_000L

        private const val TAG = "[VIDEO]"
        private const val BUFFER_BYTES = 64 * 1024
        private const val FLUSH_EVERY_UNITS = 30
        private const val NAL_IDR_SLICE = 5

        /** Starts a dump on its own single-threaded daemon worker when [flags] carry
         *  [FLAG]; otherwise, or on any failure, returns null and builds nothing. */
        fun startIfAsked(
            dir: File, flags: HomeTestFlags, log: (String) -> Unit, nowMs: () -> Long,
        ): EncodedVideoDump? = runCatching {
            // Non-local return through the inline runCatching: startIfAsked returns null and no
            // thread is created.
            if (!flags.exists(FLAG)) return null
            val exec = Executors.newSingleThreadExecutor { r ->
                Thread(r, "video-dump").apply { isDaemon = true }
            }
            // onFinished shuts the executor down. Tasks already queued still run, and a later
            // execute() throws, which fail() absorbs.
            EncodedVideoDump(dir, log, nowMs, exec, { exec.shutdown() })
                .also { it.start() }
        }.getOrNull()

        /**
         * Whether an Annex-B unit holds an IDR (keyframe) slice — scans its NAL
         * headers for type 5.
         */
        fun holdsKeyFrame(annexB: ByteArray): Boolean {
            var i = 0
            // Stopping at size-3 keeps i+3 in range. For 00 00 01 65, 0x65 and 0x1F is 5, so the
            // unit holds a keyframe. A 4-byte start code matches one byte later.
            while (i < annexB.size - 3) {
                if (annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 &&
                    annexB[i + 2].toInt() == 1) {
                    if ((annexB[i + 3].toInt() and 0x1F) == NAL_IDR_SLICE) return true
                    // Skip past the start code so the scan resumes at the NAL header.
                    i += 3
                } else i++
            }
            return false
        }
    }
}
