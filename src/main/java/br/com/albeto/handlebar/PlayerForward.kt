package br.com.albeto.handlebar

/**
 * Resolve o comando de player a encaminhar a partir do estado real.
 */
object PlayerForward {

    /**
     * PLAY/PAUSE viram o oposto do estado real (tocando → PAUSE, parado →
     * PLAY); os demais comandos passam como estão.
     */
    @JvmStatic
    fun resolve(command: Command, realPlaying: Boolean): Command = when (command) {
        // PLAY and PAUSE map identically: the requested command is discarded and only the real
        // state decides.
        Command.PLAY -> if (realPlaying) Command.PAUSE else Command.PLAY
        Command.PAUSE -> if (realPlaying) Command.PAUSE else Command.PLAY
        Command.NEXT -> Command.NEXT
        Command.PREVIOUS -> Command.PREVIOUS
    }

    enum class Command { PLAY, PAUSE, NEXT, PREVIOUS }
}
