package br.com.albeto.handlebar

/**
 * Modo dos botões do guidão na sessão: [MUSIC] mostra o rail card e trata os botões como
 * controle do Android Auto; [NAVIGATE] entrega o guidão ao app de navegação.
 */
enum class HandlebarMode(
    /** Como o modo é gravado e trocado com a tela (`music` / `navigate`). */
    val id: String,
) {
    MUSIC("music"),
    NAVIGATE("navigate");

    companion object {
        /** O modo de fábrica, o mesmo que os defaults de tester gravam. */
        val DEFAULT = MUSIC

        /** Id gravado → modo; ausente ou desconhecido vira [DEFAULT]. */
        @JvmStatic
        fun fromId(id: String?): HandlebarMode = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
