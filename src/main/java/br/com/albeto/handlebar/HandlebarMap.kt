package br.com.albeto.handlebar

/**
 * Regras do mapa gesto → ação, sem Android: nomes vindos da tela ou das prefs, o que conta
 * como default, o Enter contado e a legenda que o painel mostra.
 */
object HandlebarMap {

    /** Nome exato da constante ("NAV_FWD"); qualquer outro texto → null. */
    fun gestureFromName(name: String?): HandlebarGesture? =
        HandlebarGesture.entries.firstOrNull { it.name == name }

    /** Nome exato da constante ("MAP"); qualquer outro texto → null. */
    fun actionFromName(name: String?): HandlebarAction? =
        HandlebarAction.entries.firstOrNull { it.name == name }

    /**
     * A ação gravada pra [gesture]: nada gravado ou um nome que não é mais ação (constante
     * renomeada) volta ao [default].
     */
    @Suppress("UNUSED_PARAMETER")
    fun savedAction(gesture: HandlebarGesture, stored: String?, default: HandlebarAction): HandlebarAction =
        actionFromName(stored) ?: default

    /** A escolha igual ao default não é gravada: o gesto segue o default se ele mudar. */
    @Suppress("UNUSED_PARAMETER")
    fun storeAsDefault(gesture: HandlebarGesture, action: HandlebarAction, default: HandlebarAction): Boolean =
        action == default

    /** O assistente escuta o piloto: só ele precisa do microfone. */
    fun needsMicrophone(action: HandlebarAction): Boolean = action == HandlebarAction.ASSISTANT

    /** Quantos toques do Enter → gesto; contagens sem gesto (0, 4…) → null, e nada acontece. */
    fun enterGesture(count: Int): HandlebarGesture? = when (count) {
        1 -> HandlebarGesture.SELECT_SINGLE
        2 -> HandlebarGesture.SELECT_DOUBLE
        3 -> HandlebarGesture.SELECT_TRIPLE
        else -> null
    }

    /**
     * Legenda curta pro painel ("▲ anterior · ▼ próximo · Enter 1× OK…"). Só os gestos já vistos
     * nesta moto, se houver algum (o painel pode não ter todos os botões); antes disso, todos.
     * Gestos desligados ([HandlebarAction.NONE]) ficam de fora.
     */
    fun dashSummary(seen: Set<HandlebarGesture>, actionOf: (HandlebarGesture) -> HandlebarAction): String =
        HandlebarGesture.entries
            .filter { seen.isEmpty() || it in seen }
            .mapNotNull { gesture ->
                val action = actionOf(gesture)
                if (action == HandlebarAction.NONE) null else "${gesture.logLabel} ${riderText(action)}"
            }
            .joinToString(" · ")

    /** Texto da ação pro piloto, no tom da notificação dos botões. */
    private fun riderText(action: HandlebarAction): String = when (action) {
        HandlebarAction.NONE -> "nada"
        HandlebarAction.KNOB_FORWARD -> "próximo"
        HandlebarAction.KNOB_BACK -> "anterior"
        HandlebarAction.SELECT -> "OK"
        HandlebarAction.BACK -> "voltar"
        HandlebarAction.HOME -> "início"
        HandlebarAction.MAP -> "mapa"
        HandlebarAction.MUSIC -> "música"
        HandlebarAction.PHONE -> "telefone"
        HandlebarAction.ASSISTANT -> "assistente"
        HandlebarAction.DPAD_UP -> "cima"
        HandlebarAction.DPAD_DOWN -> "baixo"
        HandlebarAction.DPAD_LEFT -> "esquerda"
        HandlebarAction.DPAD_RIGHT -> "direita"
        HandlebarAction.NAVIGATE_HOME -> "ir pra Casa"
    }
}
