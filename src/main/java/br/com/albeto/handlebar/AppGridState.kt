package br.com.albeto.handlebar

/**
 * Estima, a partir da ação performada, se o app-grid do projetado está aberto
 * — pro toggle do botão grid. HOME abre a lista; as ações que levam a outra
 * tela fecham; as teclas de encoder e de direção não mudam o estado conhecido.
 */
object AppGridState {

    /**
     * @param action a ação que acabou de ser performada.
     * @param wasOpen estava aberto antes?
     * @return está aberto agora (ou desconhecido -> o próprio [wasOpen]).
     */
    fun after(action: HandlebarAction, wasOpen: Boolean): Boolean = when (action) {
        // HOME always reports the grid open, whatever wasOpen was.
        HandlebarAction.HOME ->                                                true   // abre/vai pra tela inicial
        HandlebarAction.SELECT, HandlebarAction.BACK,
        HandlebarAction.MAP, HandlebarAction.MUSIC, HandlebarAction.PHONE,
        HandlebarAction.ASSISTANT, HandlebarAction.NAVIGATE_HOME ->            false  // grid fecha
        // These keep the previous estimate. The when has no else, so a new HandlebarAction will
        // not compile until it is classified here.
        HandlebarAction.KNOB_FORWARD, HandlebarAction.KNOB_BACK,
        HandlebarAction.DPAD_UP, HandlebarAction.DPAD_DOWN,
        HandlebarAction.DPAD_LEFT, HandlebarAction.DPAD_RIGHT,
        HandlebarAction.NONE ->                                                wasOpen
    }
}
