package br.com.albeto.handlebar

/**
 * Depois de MAP/HOME, o primeiro giro pra frente do encoder vira DPAD_DOWN
 * (leva o foco à barra) e o giro seguinte pra trás vira DPAD_UP (volta pra
 * tela). O estado SCREEN expira em [timeoutMs].
 */
class FocusNudge(val timeoutMs: Long = TIMEOUT_MS) {

    enum class State {
        /** Nada armado. */
        OFF,
        /** MAP/HOME executado há pouco; o foco está na tela. */
        SCREEN,
        /** Foco levado à barra pelo DPAD_DOWN. */
        BAR_START,
    }

    var state = State.OFF
        private set

    private var sinceMs = 0L

    /** MAP/HOME armam; qualquer outra ação desarma. */
    fun onAction(action: HandlebarAction, nowMs: Long) {
        // Any non-arming action resets to OFF, even from BAR_START.
        if (action in ARMING)
            set(State.SCREEN, nowMs)
        else
            state = State.OFF
    }

    /**
     * Resolve o giro do encoder e devolve a ação a executar.
     *
     * - SCREEN + giro pra frente (configurado KNOB_FORWARD): DPAD_DOWN, vai pra BAR_START.
     * - BAR_START + giro pra trás (configurado KNOB_BACK): DPAD_UP, desarma.
     * - Qualquer outra combinação: desarma e devolve [configured].
     */
    fun arrow(
        gesture: HandlebarGesture,
        configured: HandlebarAction,
        nowMs: Long,
    ): HandlebarAction {
        // Only SCREEN expires. BAR_START waits for a back turn, another action, onAutoScroll or
        // reset. If armed at 5000, a turn at 8001 is outside 0..3000 and falls through. A negative
        // elapsed time also disarms.
        if (state == State.SCREEN && nowMs - sinceMs !in 0..timeoutMs) state = State.OFF
        // The gesture and the configured action must both match, so an encoder remapped to another
        // action is never nudged.
        val fwd  = gesture == HandlebarGesture.NAV_FWD && configured == HandlebarAction.KNOB_FORWARD
        val back = gesture == HandlebarGesture.NAV_BACK && configured == HandlebarAction.KNOB_BACK
        return when {
            state == State.SCREEN && fwd -> {
                set(State.BAR_START, nowMs)
                HandlebarAction.DPAD_DOWN
            }
            state == State.BAR_START && back -> {
                state = State.OFF
                HandlebarAction.DPAD_UP
            }
            else -> {
                // Any other turn clears the state, so each MAP/HOME yields at most one DOWN/UP
                // pair.
                state = State.OFF
                configured
            }
        }
    }

    /** O foco saiu da barra sozinho: desarma. */
    fun onAutoScroll() {
        if (state == State.BAR_START) state = State.OFF
    }

    fun reset() { state = State.OFF }

    private fun set(next: State, nowMs: Long) {
        state = next
        sinceMs = nowMs
    }

    companion object {
        /** Tempo máximo entre MAP/HOME e o primeiro giro. */
        const val TIMEOUT_MS = 3_000L

        private val ARMING = setOf(HandlebarAction.MAP, HandlebarAction.HOME)
    }
}
