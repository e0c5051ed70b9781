package br.com.albeto.handlebar

/**
 * Contador de toques iguais.
 * Ecos (<[ECHO_MS] após o último toque) não contam; a sessão expira em
 * [WINDOW_MS] sem novo toque, ou dispara ao atingir `max` toques.
 */
class TapCounter(
    val windowMs: Long = WINDOW_MS,
    val max: Int = 3,
    val echoMs: Long = ECHO_MS,
) {
    /** Resultado de um toque: eco ignorado, espera, ou disparo com as contagens. */
    sealed interface Result {
        data object Echo : Result
        data object Wait : Result
        data class Fire(val taps: Int) : Result
    }

    private var taps = 0
    private var lastMs: Long? = null

    /** True se uma sessão aberta expirou (sem disparar): quem chama fecha com [close]. */
    fun isExpired(nowMs: Long): Boolean {
        val last = lastMs ?: return false
        // The window runs from the last counted tap; exactly windowMs later is not yet expired.
        return taps > 0 && nowMs - last > windowMs
    }

    fun tap(nowMs: Long): Result {
        // Only a delay in [0, echoMs) is an echo, so an earlier timestamp counts as a tap. Echoes
        // don't move lastMs, so they never extend the window.
        lastMs?.let { if (nowMs - it in 0 until echoMs) return Result.Echo }
        // tap() never checks the window, so callers must close expired sessions first.
        lastMs = nowMs
        taps += 1
        if (taps < max) return Result.Wait
        val fired = taps
        // lastMs survives firing and close(), so a tap within echoMs afterwards is still an echo;
        // only reset() clears it.
        taps = 0
        return Result.Fire(fired)
    }

    /** Fecha a sessão e devolve quantos toques ela tinha. */
    fun close(): Int {
        val count = taps
        taps = 0
        return count
    }

    /** Quantos toques a sessão aberta acumulou. */
    val pending: Int
        get() = taps

    fun reset() {
        taps = 0
        lastMs = null
    }

    companion object {
        const val WINDOW_MS = 450L
        const val ECHO_MS = 100L
    }
}
