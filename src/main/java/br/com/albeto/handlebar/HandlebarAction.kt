package br.com.albeto.handlebar

/**
 * O que um gesto do guidão faz no Android Auto. [NONE] desliga o gesto; [NAVIGATE_HOME]
 * abre a rota pra "Casa" no app de navegação em vez de mandar uma tecla.
 */
enum class HandlebarAction(
    /** Nome curto nas linhas do dash.log (`[BTN] ▼ → Knob forward`). */
    val logLabel: String,
) {
    NONE("Nothing"),
    KNOB_FORWARD("Knob forward"),
    KNOB_BACK("Knob back"),
    SELECT("Select"),
    BACK("Back"),
    HOME("Home"),
    MAP("Map"),
    MUSIC("Music"),
    PHONE("Phone"),
    ASSISTANT("Assistant"),
    DPAD_UP("Up"),
    DPAD_DOWN("Down"),
    DPAD_LEFT("Left"),
    DPAD_RIGHT("Right"),
    NAVIGATE_HOME("Navigate home"),
}
