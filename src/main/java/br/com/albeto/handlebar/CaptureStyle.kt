package br.com.albeto.handlebar

/**
 * Como o botão captura a mídia.
 */
enum class CaptureStyle {
    /** Escuta passiva, sem AudioFocus; acompanha o player real. */
    CALM,
    /** Modo legado: pede AudioFocus. */
    LEGACY_FOCUS;

    /** Pede AudioFocus? Só no LEGACY_FOCUS. */
    val requestsAudioFocus get() = this == LEGACY_FOCUS

    /** Acompanha o player real? Só no CALM. */
    val followsRealPlayer get() = this == CALM

    /**
     * A missing flag means CALM. Exactly one of requestsAudioFocus and followsRealPlayer is ever
     * true.
     */
    companion object {
        /** Nome do arquivo-flag que liga o modo legado. */
        const val LEGACY_FLAG = "btn-legacy-focus.flag"

        /** Flag presente -> LEGACY_FOCUS; senão CALM. */
        @JvmStatic
        fun of(legacyFlag: Boolean): CaptureStyle =
            if (legacyFlag) LEGACY_FOCUS else CALM
    }
}
