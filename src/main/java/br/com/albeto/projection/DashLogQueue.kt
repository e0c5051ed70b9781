package br.com.albeto.projection

import br.com.albeto.log.LogFileRules
import br.com.albeto.projection.logredaction.redactLogLine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fila do dash.log com redação fora da thread do chamador. Quando [Echo] não é NONE,
 * a linha já redigida também sai pro logcat.
 *
 * [clock], [redact] e [logcat] são injetáveis; [writeNow] drena a fila inline.
 */
internal class DashLogQueue(
    private val maxBytes: Long,
    private val capacity: Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val redact: (String) -> String = ::redactLogLine,
    private val logcat: (String, Boolean) -> Unit = { _, _ -> },
) {
    enum class Echo { NONE, INFO, WARN }

    // The entry keeps its enqueue time, so a batch written later still shows when each line was
    // logged.
    private class Entry(val at: Long, val line: String, val echo: Echo) {
        // Texto redigido, preenchido no primeiro prepare(); protegido pelo lock da própria entrada.
        var safe: String? = null
    }

    private val lock = Object()
    private val fileLock = Any()
    private val pending = ArrayDeque<Entry>()
    private var dropped = 0
    @Volatile
    private var provider: (() -> File?)? = null
    @Volatile
    private var dir: File? = null
    private var writing = false
    private var thread: Thread? = null
    // SimpleDateFormat is not thread-safe. Here it is only used inside append, which always runs
    // under fileLock.
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun directory(source: () -> File?) {
        synchronized(lock) {
            provider = source
            lock.notifyAll()
        }
    }

    // This is already true when only a provider is set and it has not yet returned a directory, so
    // the first source given to DashLogWriter.init wins.
    fun hasDirectory(): Boolean = dir != null || provider != null

    /**
     * Enfileira uma linha pro dash.log. Thread-safe; nunca lança nem faz IO. Com a fila
     * cheia, descarta a mais antiga e conta a perda.
     */
    fun enqueue(line: String, echo: Echo = Echo.NONE) {
        try {
            synchronized(lock) {
                // With capacity 2000, the 2001st line evicts the oldest one and sets dropped to 1.
                // The next write reports that loss as a single line.
                if (pending.size >= capacity) {
                    pending.removeFirst()
                    dropped += 1
                }
                // Guarda a linha bruta; a redação acontece no primeiro prepare().
                pending.addLast(Entry(clock(), line, echo))
                // Sobe a thread de drenagem na primeira linha.
                if (thread == null) {
                    thread = Thread({ drainLoop() }, "dash-log").apply {
                        // As a daemon, the drain thread does not keep the process alive. Lines
                        // still queued at exit are lost unless flush or writeNow ran first.
                        isDaemon = true
                        start()
                    }
                }
                lock.notifyAll()
            }
        } catch (_: Throwable) {
            // logging nunca pode derrubar o próprio caller
        }
    }

    /**
     * Grava na hora uma leva de linhas, precedida por tudo o que estava na fila, pra
     * que fiquem cronologicamente depois do que as antecedeu. Faz IO na thread chamadora.
     */
    fun writeNow(lines: List<String>) {
        // With no resolvable directory, this returns before touching the queue, and the given
        // lines are not written.
        val folder = resolveDirectory() ?: return
        val now = clock()
        var batch: List<Entry> = emptyList()
        var lost = 0
        synchronized(lock) {
            // Queued lines go first, in order. Every new line gets the same timestamp.
            batch = pending.toList() + lines.map { Entry(now, it, Echo.NONE) }
            pending.clear()
            lost = dropped
            dropped = 0
        }
        // Nunca propaga pro chamador.
        try {
            batch.forEach { prepare(it) }
            synchronized(fileLock) { append(folder, lost, batch) }
        } catch (_: Throwable) {
            // A leva foi drenada e não volta.
        }
    }

    // Espera a fila esvaziar e a escrita em curso terminar. Devolve false se o tempo acabou.
    @Throws(InterruptedException::class)
    fun flush(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            // The writing flag covers a batch the drain thread has already taken off pending.
            // Without it, flush could return while that batch is still being appended. Only
            // drainLoop sets it.
            while (pending.isNotEmpty() || writing) {
                val remaining = deadline - System.currentTimeMillis()
                // This check also keeps the zero case out of wait, where a timeout of 0 would
                // block indefinitely.
                if (remaining <= 0L) return false
                lock.wait(remaining)
            }
        }
        return true
    }

    private fun resolveDirectory(): File? {
        dir?.let { return it }
        return try {
            // A null result leaves the provider in place, so the next call tries it again. Only a
            // non-null directory is cached.
            provider?.invoke()?.also {
                dir = it
                provider = null
            }
        } catch (_: Throwable) {
            null
        }
    }

    // Nunca lança. Sincronizado na entrada pra que a redação e o eco no logcat aconteçam
    // uma única vez, seja qual for a thread que chegar primeiro.
    private fun prepare(entry: Entry): String = synchronized(entry) {
        entry.safe?.let { return it }
        // Se a redação falhar, a linha bruta não é gravada.
        val safe = try {
            redact(entry.line)
        } catch (_: Throwable) {
            "[LOG] line dropped (redaction failed)"
        }
        entry.safe = safe
        if (entry.echo != Echo.NONE) {
            try {
                logcat(safe, entry.echo == Echo.WARN)
            } catch (_: Throwable) {
            }
        }
        return safe
    }

    private fun drainLoop() {
        // Any failure other than interruption loses the current batch and goes back to waiting.
        while (true) try {
            synchronized(lock) {
                while (pending.isEmpty()) lock.wait()
            }
            val folder = resolveDirectory()
            if (folder == null) {
                // Redacting while the directory is missing still echoes lines to logcat without
                // delay. The entries stay queued.
                synchronized(lock) { pending.toList() }.forEach(::prepare)
                // Sem diretório ainda: redige o que há na fila e tenta de novo em breve.
                synchronized(lock) { lock.wait(NO_DIRECTORY_RETRY_MS) }
                continue
            }

            val batch: List<Entry>
            var lost = 0
            synchronized(lock) {
                batch = pending.toList()
                pending.clear()
                lost = dropped
                dropped = 0
                // writing is set in the same lock as the clear, so flush never sees an empty queue
                // while a taken batch is still unwritten.
                writing = true
            }
            try {
                batch.forEach(::prepare)
                synchronized(fileLock) { append(folder, lost, batch) }
            } finally {
                synchronized(lock) {
                    writing = false
                    lock.notifyAll()
                }
            }
        } catch (_: InterruptedException) {
            // Interrompida: encerra a thread.
            return
        } catch (_: Throwable) {
            // Falha do dash.log não pode derrubar o :projection.
        }
    }

    // Chamado sempre sob fileLock. A rotação move o arquivo atual pra [DashLogWriter.ROTATED]
    // (ou o apaga, se o rename falhar) antes do append.
    private fun append(folder: File, lost: Int, batch: List<Entry>) {
        if (lost == 0 && batch.isEmpty()) return
        val sb = StringBuilder()
        if (lost > 0) {
            // The loss line takes the first entry's time, or the current time when only losses are
            // written.
            val at = batch.firstOrNull()?.at ?: clock()
            sb.append(LogFileRules.droppedLine(timeFormat.format(Date(at)), lost))
        }
        batch.forEach { sb.append(LogFileRules.line(timeFormat.format(Date(it.at)), prepare(it))) }

        val current = File(folder, DashLogWriter.FILE)
        // Rotation is checked before appending, so the file can exceed maxBytes by one batch.
        if (LogFileRules.needsRotation(current.length(), maxBytes)) {
            val rotated = File(folder, DashLogWriter.ROTATED)
            rotated.delete()
            // If the rename fails, deleting the file keeps it from growing without bound.
            if (!current.renameTo(rotated)) current.delete()
        }
        current.appendText(sb.toString())
    }

    private companion object {
        const val NO_DIRECTORY_RETRY_MS = 500L
    }
}
