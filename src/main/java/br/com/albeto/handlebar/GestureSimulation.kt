package br.com.albeto.handlebar

import android.os.Handler
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.session.AaLink

/**
 * Simulação dos botões.
 *
 * Lê o `simulate-handlebar.flag` a cada 2 s e despacha os gestos listados,
 * um a cada 700 ms.
 * Na calibração roda sempre; fora dela, só com o sink de teclas do AA disponível.
 */
class GestureSimulation(
    private val log: (String) -> Unit,
    private val handler: Handler,
    private val calibration: Boolean,
    private val link: AaLink?,
    private val isStopped: () -> Boolean,
    private val dispatch: (HandlebarGesture) -> Unit,
) {
    private val watch = object : Runnable {
        override fun run() {
            if (isStopped()) return
            // Outside calibration, ticks without an AA key sink skip the flag but keep polling, so
            // the flag waits until the sink appears.
            if (calibration || link?.sinks?.key != null) simulateFromFlag()
            // The loop reschedules itself until isStopped() is true. stop() only removes the
            // pending tick.
            handler.postDelayed(this, HandlebarSimulation.CHECK_MS)
        }
    }

    /**
     * Remove before post, so repeated start() calls never leave two polling loops.
     */
    fun start() { handler.removeCallbacks(watch); handler.post(watch) }

    fun stop() { handler.removeCallbacks(watch) }

    private fun simulateFromFlag() {
        val raw = HomeTestFlags.current.take(HandlebarSimulation.FILE) ?: return
        // A failed delete is only logged; the gestures still run.
        if (!raw.second) log("[HANDLEBAR] simulation: could not delete simulate-handlebar.flag")
        val result = HandlebarSimulation.parse(raw.first)
        if (result.ignored.isNotEmpty())
            log("[HANDLEBAR] simulation: ignored (not gestures): " +
                result.ignored.joinToString(" "))
        log("[HANDLEBAR] simulation: ${result.gestures.size} gesture(s) every 700 ms")
        // Agenda os gestos em ordem, 700 ms entre cada um.
        var i = 0
        // ++i gives delays of 700, 1400 and 2100 ms, so even the first gesture waits 700 ms and
        // the order is kept.
        result.gestures.forEach { gesture ->
            handler.postDelayed({ dispatch(gesture) }, ++i * HandlebarSimulation.INTERVAL_MS)
        }
    }
}
