package br.com.albeto.accessory

import android.content.Context
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.DashLogWriter
import java.util.HashMap

/**
 * Log sink for the LED accessory driver. Forwards every line to the service's
 * log callback and to [DashLogWriter].
 */
object DevicesLog {
    /**
     * The tag is prepended to every line, so each sink sees the same text.
     */
    private const val TAG = "[LED]"

    fun init(context: Context) {
        DashLogWriter.init(context)
    }

    fun i(msg: String) {
        emit(msg)
    }

    fun w(msg: String) {
        emit(msg)
    }

    /**
     * Per-key time before which [iThrottled] stays silent. Checked and set under
     * the monitor so concurrent callers can't both pass the once-per-interval limit.
     */
    private val throttleUntil = HashMap<String, Long>()

    fun iThrottled(key: String, msg: String, minIntervalMs: Long = 1000L) {
        if (allowed(key, minIntervalMs)) emit(msg)
    }

    fun allowed(key: String, minIntervalMs: Long): Boolean {
        synchronized(this) {
            val now = System.currentTimeMillis()
            // A key never seen reads as 0, so its first call always passes.
            if (now < (throttleUntil[key] ?: 0L)) return false
            throttleUntil[key] = now + minIntervalMs
            // Prune expired entries to bound growth under unique-key churn.
            if (throttleUntil.size > 64) {
                // Only windows that have already ended are dropped; the key just set has a value
                // of at least now, so it always survives.
                throttleUntil.entries.removeAll { it.value < now }
            }
            return true
        }
    }

    /**
     * Each byte is masked to 0..255 first, so a negative byte prints as two digits: -1 gives "FF",
     * not "FFFFFFFF".
     */
    fun hex(frame: ByteArray): String =
        frame.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

    private fun emit(msg: String) {
        val line = "$TAG $msg"
        // A throwing callback must not stop the line from reaching DashLogWriter.
        try { AndroidAutoService.onLog?.invoke(line) } catch (_: Exception) {}
        DashLogWriter.log(line)
    }
}
