package br.com.albeto.handlebar

/**
 * Botão de PLAYER: só é aceito fora de sessão AA.
 */
object PlayerButton {
    /** True se não há sessão AA ativa. */
    fun accept(aaSessionActive: Boolean): Boolean = !aaSessionActive
}
