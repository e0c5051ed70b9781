package br.com.albeto.accessory.music

import android.content.Context
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.DashLogWriter

/**
 * Music session log. Each line goes to AndroidAutoService.onLog (when set) and to DashLogWriter.
 */
object MusicLog {
    private const val TAG = "[MUSIC]"

    /**
     * Only the file writer is set up here. The onLog listener may still be null.
     */
    fun init(context: Context) {
        DashLogWriter.init(context)
    }

    fun i(msg: String) {
        emit(msg)
    }

    fun w(msg: String) {
        emit(msg)
    }

    private fun emit(msg: String) {
        // Example line: "[MUSIC] started".
        val line = "$TAG $msg"
        try {
            AndroidAutoService.onLog?.invoke(line)
        } catch (e: Exception) {
            // a failing listener must not stop the line reaching the log file
        }
        // This runs even when the listener threw.
        DashLogWriter.log(line)
    }
}
