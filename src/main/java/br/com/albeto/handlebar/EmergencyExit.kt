package br.com.albeto.handlebar

/**
 * Saída de emergência.
 * SELECT triplo configurado como MAP abre o mapa; repetido com o mapa aberto
 * vira HOME.
 * Depois de um HOME registrado, o SELECT fica bloqueado por [ENTER_BLOCK_MS].
 * Pure: recebe ação + instante, devolve a ação que vai ser performada.
 */
class EmergencyExit {

    companion object {
        /** ms depois do HOME em que o ENTER não atua. */
        const val ENTER_BLOCK_MS = 3_600L

        /** Passos depois do HOME, em ms. */
        val STEPS_AFTER_HOME_MS: List<Long> = listOf(1_800, 3_200)
    }

    /** A última ação executada abriu o mapa? */
    var onMap: Boolean = false
        private set

    // epoch ms; null = nenhum HOME registrado
    private var lastHomeMs: Long? = null

    /** Traduz o SELECT triplo: MAP, ou HOME se o mapa já está aberto. */
    fun decide(gesture: HandlebarGesture, action: HandlebarAction, nowMs: Long): HandlebarAction {
        // Only a triple SELECT mapped to MAP toggles. Other gestures configured as MAP pass
        // through unchanged.
        if (gesture == HandlebarGesture.SELECT_TRIPLE && action == HandlebarAction.MAP) {
            // onMap changes only in onPerformed, so it reflects the last executed action. After
            // MAP, the next triple SELECT becomes HOME.
            return if (onMap) HandlebarAction.HOME else HandlebarAction.MAP
        }
        return action
    }

    /** Atualiza o estado do mapa depois que a ação foi executada. */
    fun onPerformed(action: HandlebarAction) {
        when (action) {
            HandlebarAction.MAP  -> onMap = true
            HandlebarAction.HOME -> onMap = false
            else -> Unit
        }
    }

    /** Registra o instante de um HOME; arma o bloqueio do ENTER. */
    fun registerHome(nowMs: Long) { lastHomeMs = nowMs }

    /** SELECT até [ENTER_BLOCK_MS] depois do último HOME é bloqueado. */
    fun isEnterBlocked(action: HandlebarAction, nowMs: Long): Boolean {
        if (action != HandlebarAction.SELECT) return false
        val home = lastHomeMs ?: return false
        val age = nowMs - home
        // Both ends are inclusive: a HOME at 10000 blocks SELECT from 10000 through 13600. A
        // negative age (clock moved back) does not block.
        return age in 0..ENTER_BLOCK_MS
    }

    fun reset() {
        onMap = false
        lastHomeMs = null
    }
}
