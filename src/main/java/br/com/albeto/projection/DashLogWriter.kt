package br.com.albeto.projection

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Escritor permanente do log do :projection → ${filesDir}/dash.log, com rotação pra
 * dash.log.1 ao passar de [MAX_BYTES].
 */
object DashLogWriter {
    const val FILE = "dash.log"
    const val ROTATED = "dash.log.1"
    // 2 MB
    const val MAX_BYTES = 2_000_000L

    const val QUEUE_CAPACITY = 2_000
    private const val TAG = "AlbeTo"

    /**
     * One queue per process. The logcat echo only ever receives text that has already been
     * redacted.
     */
    private val queue = DashLogQueue(MAX_BYTES, QUEUE_CAPACITY, logcat = ::logcat)

    private fun logcat(safe: String, warn: Boolean) {
        try {
            if (warn) Log.w(TAG, safe) else Log.i(TAG, safe)
        } catch (_: Throwable) {
        }
    }

    /**
     * Fixa o diretório uma vez, a partir do filesDir do applicationContext (ou do
     * próprio [context], se não houver). Chamadas seguintes não fazem nada.
     */
    @JvmStatic
    fun init(context: Context) {
        if (queue.hasDirectory()) return
        // The provider captures the application context rather than an Activity. It falls back to
        // the given context when applicationContext is null.
        val app = context.applicationContext ?: context
        // filesDir is read lazily, on the first write attempt, not here.
        queue.directory { app.filesDir }
    }

    /** Variante que fixa o diretório por uma fonte concreta; só vale se ainda não houver um. */
    @JvmStatic
    fun init(directory: () -> File?) {
        if (!queue.hasDirectory()) queue.directory(directory)
    }

    /** Linha normal: redigida, vai pro dash.log e também pro logcat (tag [TAG]). */
    @JvmStatic
    fun log(line: String, warn: Boolean) =
        queue.enqueue(line, if (warn) DashLogQueue.Echo.WARN else DashLogQueue.Echo.INFO)

    /** Linha normal, nível info. */
    @JvmStatic
    fun log(line: String) = log(line, false)

    // Só pro dash.log, sem eco no logcat.
    @JvmStatic
    fun write(line: String) = queue.enqueue(line)

    /**
     * Grava na hora um relatório de crash pro dash.log, sem depender da thread da fila.
     * Faz IO na thread chamadora; drena a fila inteira inline à frente.
     */
    @JvmStatic
    fun writeNow(lines: List<String>) = queue.writeNow(lines)

    /**
     * Espera a fila esvaziar e a escrita em curso terminar. Valor de retorno: false =
     * esgotou o tempo (ver [DashLogQueue.flush]).
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun flush(timeoutMs: Long = 2_000): Boolean = queue.flush(timeoutMs)
}
