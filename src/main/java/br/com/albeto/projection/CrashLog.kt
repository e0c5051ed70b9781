package br.com.albeto.projection

import android.content.Context

/**
 * Hook de exceção não capturada do :projection: o stack trace vai pro dash.log.
 * Idempotente; nunca lança.
 */
object CrashLog {
    private const val MAX_FRAMES = 15
    private const val MAX_CAUSE_FRAMES = 5
    private val lock = Any()
    private var installed = false

    /**
     * Garante o dash.log sink e instala o handler uma vez. O handler anterior
     * continua sendo chamado depois do registro.
     */
    @JvmStatic
    fun install(context: Context) {
        // The writer is initialised on every call, before the installed check, so any call can
        // supply the log directory. DashLogWriter.init ignores calls after a directory source is
        // set.
        DashLogWriter.init(context)
        synchronized(lock) {
            if (installed) return
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    // The report is written on the crashing thread itself, so it does not wait on
                    // the queue's daemon thread.
                    DashLogWriter.writeNow(describe(thread.name, throwable))
                } catch (_: Throwable) {
                }
                // The previous handler runs even when writing the report failed, so the platform's
                // crash handling still happens.
                previous?.uncaughtException(thread, throwable)
            }
            installed = true
        }
    }

    /** O report completo (cabeçalho + frames + causa), cada linha tagueada como crash. */
    internal fun describe(threadName: String, throwable: Throwable): List<String> {
        val out = ArrayList<String>()
        out += "[CRASH] thread=$threadName ${throwable.javaClass.name}: ${throwable.message}"
        throwable.stackTrace.take(MAX_FRAMES).forEach { out += "[CRASH]   at $it" }
        // With 40 frames, 15 are printed, followed by "… 25 more".
        val dropped = throwable.stackTrace.size - MAX_FRAMES
        if (dropped > 0) out += "[CRASH]   … $dropped more"
        // Desce até a causa mais profunda (no máximo 10 níveis, protegendo contra ciclos).
        var cause: Throwable? = throwable
        var depth = 0
        // The walk stops at a self-referencing cause or after 10 hops. A longer cycle ends at
        // whatever throwable the tenth hop reaches.
        while (cause?.cause != null && cause.cause !== cause && depth++ < 10) {
            cause = cause.cause
        }
        if (cause !== throwable) {
            out += "[CRASH] caused by ${cause!!.javaClass.name}: ${cause.message}"
            cause.stackTrace.take(MAX_CAUSE_FRAMES).forEach { out += "[CRASH]   at $it" }
        }
        return out
    }
}
