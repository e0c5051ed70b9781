package br.com.albeto.handlebar

/**
 * Costura: ação configurada + saída de emergência + nudge de foco = ação final.
 * Primeiro [EmergencyExit] decide o SELECT triplo, depois o [FocusNudge]
 * traduz os giros do encoder.
 */
class GestureRouter(
    val exit: EmergencyExit = EmergencyExit(),
    val nudge: FocusNudge = FocusNudge(),
) {
    enum class Kind {
        /** SELECT logo depois de HOME: não executa. */
        BLOCKED,
        /** A ação configurada, sem alteração. */
        CONFIGURED,
        /** Giro pra frente virou DPAD_DOWN. */
        NUDGE_TO_BAR,
        /** Giro pra trás virou DPAD_UP. */
        NUDGE_BACK,
        /** A saída de emergência trocou a ação. */
        TOGGLE,
    }

    data class Route(val action: HandlebarAction, val kind: Kind)

    fun route(
        gesture: HandlebarGesture,
        configured: HandlebarAction,
        nowMs: Long,
    ): Route {
        val navGesture =
            gesture == HandlebarGesture.NAV_BACK || gesture == HandlebarGesture.NAV_FWD
        /**
         * The exit runs first, so a triple SELECT can already be HOME when the nudge and the block
         * check see it.
         */
        val routed = exit.decide(gesture, configured, nowMs)
        val action = if (navGesture) nudge.arrow(gesture, routed, nowMs) else routed
        /**
         * The block check uses the final action and returns before nudge.onAction, so a blocked
         * SELECT leaves the nudge state untouched.
         */
        if (exit.isEnterBlocked(action, nowMs)) return Route(action, Kind.BLOCKED)
        // Só gestos fora do encoder armam/desarmam o nudge.
        if (!navGesture) nudge.onAction(action, nowMs)
        val kind = when {
            // Compared with routed, not configured, so an encoder rewrite reports NUDGE_*, never
            // TOGGLE.
            navGesture && action != routed ->
                if (action == HandlebarAction.DPAD_DOWN) Kind.NUDGE_TO_BAR else Kind.NUDGE_BACK
            // decide changes only SELECT_TRIPLE, so a difference here comes from the emergency
            // exit.
            action != configured -> Kind.TOGGLE
            else -> Kind.CONFIGURED
        }
        return Route(action, kind)
    }

    /** Zera os 2 estados. */
    fun reset() {
        exit.reset()
        nudge.reset()
    }
}
