package br.com.albeto.handlebar

/**
 * "O play começou sozinho ao conectar o AA? Aí pausa."
 *
 * No início da sessão arma uma janela de [windowMs]. Se a mídia começa a
 * tocar dentro da janela, foi o play automático → pausa e desarma. Se a
 * janela passa sem mídia, nada a fazer. A vigia é de uso único.
 */
class AutoplayGuard(
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    enum class Decision { WATCH, PAUSE, DONE }

    //a janela ainda aberta, ou null se não tem mais nada vigiando
    private var armedUntil: Long? = null

    val armed: Boolean get() = armedUntil != null

    /**
     * Início da sessão. Arma a vigia SÓ se a mídia NÃO está rodando: se já há
     * mídia tocando quando conecta, nada começou sozinho.
     * @return true se armou.
     */
    fun onSessionStarted(mediaPlaying: Boolean, nowMs: Long): Boolean {
        // If media is already playing at connect, nothing started by itself, so the guard stays
        // disarmed. With the default window, now=1000 arms until 11000.
        armedUntil = if (mediaPlaying) null else nowMs + windowMs
        return armedUntil != null
    }

    /**
     * Chamado a cada checagem enquanto há sessão ativa.
     * @param mediaPlaying mídia ativa no sistema AGORA.
     */
    fun onCheck(mediaPlaying: Boolean, nowMs: Long): Decision {
        // A disarmed guard always answers DONE, so checks after PAUSE or expiry never pause again.
        val until = armedUntil ?: return Decision.DONE
        // The comparison is strict, so media starting exactly at the deadline still counts as
        // autoplay.
        if (nowMs > until) {
            armedUntil = null //passou a janela sem mídia
            return Decision.DONE
        }
        if (!mediaPlaying) return Decision.WATCH
        // Disarm before answering PAUSE, so the guard pauses at most once per onSessionStarted.
        armedUntil = null //one-shot
        return Decision.PAUSE
    }

    fun reset() { armedUntil = null }

    companion object {
        const val DEFAULT_WINDOW_MS = 10_000L
        const val LOG_PAUSED = "[BTN] music started by itself when Android Auto connected — paused"

        /** Cadência da checagem. */
        const val CHECK_INTERVAL_MS = 250L
    }
}
