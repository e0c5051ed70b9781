package br.com.albeto.handlebar

import android.content.Context
import android.os.Handler
import android.os.Looper
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.cleanhost.CleanHandlebar
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.session.ProjectionSessions

/**
 * Calibração: capta os gestos do guidão e registra o que viu, sem mandar
 * NADA pro AA. Termina sozinha depois de [DURATION_MS].
 */
class CalibrationMode(context: Context) {

    private val ctx = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    private var capture: CleanHandlebar? = null
    private var active = false

    val calibrating get() = active

    fun start() {
        // Zera SEMPRE o timeout, inclusive no clique duplo: é o que renova a
        // janela de 120 s.
        handler.removeCallbacks(timeout)
        // This is posted before the active check, so a second start also pushes the deadline 120 s
        // out.
        handler.postDelayed(timeout, DURATION_MS)
        if (active) return   // 2º clique só renova a janela, não liga outro captor
        active = true
        // Projeção rodando e capturando: não liga outro captor; os gestos
        // seguem pro Android Auto.
        val live = AndroidAutoService.running && CleanHandlebar.projectionCapturing
        // In this branch capture stays null, so stop() only clears the flag and logs no
        // seen-gestures summary.
        if (live) {
            log("[HANDLEBAR] calibration with projection on: the gestures also go to Android Auto")
            return
        }
        // Usa o link da sessão atual, se houver.
        val link = ProjectionSessions.current?.link ?: AaLink()
        capture = CleanHandlebar(ctx, ::log, link, true).also { it.start() }
        log("[HANDLEBAR] calibration started (up to 120 s, nothing goes to Android Auto)")
    }

    fun stop() {
        // The callback is removed before the active check, so stop while idle still cancels any
        // pending timeout.
        handler.removeCallbacks(timeout)
        if (!active) return          // não estava calibrando
        active = false
        capture?.let {
            it.stop()
            log("[HANDLEBAR] calibration finished — seen: " +
                HandlebarPrefs.seen(ctx).joinToString { g -> g.name })
        }
        capture = null
    }

    private val timeout = Runnable {
        log("[HANDLEBAR] calibration: ${DURATION_MS / 1000} s without stopping — finishing")
        // This runs on the main looper through stop(), which also removes this callback.
        stop()
    }

    private fun log(msg: String) {
        DashLogWriter.init(ctx)
        DashLogWriter.log(msg)
    }

    companion object {
        const val DURATION_MS = 120_000L
    }
}
