package br.com.albeto.handlebar

/**
 * Ponte dos gestos reconhecidos pro plugin "Handlebar": o captor chama [emit] com os nomes
 * do gesto e da ação, e a tela que escuta (calibração) recebe o evento `gesture`.
 */
object HandlebarEvents {
    /** Quem ouve agora (gesto, ação); null = ninguém, o gesto não vai pra tela. */
    @Volatile
    var listener: ((String, String) -> Unit)? = null

    fun emit(gesture: String, action: String) {
        listener?.invoke(gesture, action)
    }
}
