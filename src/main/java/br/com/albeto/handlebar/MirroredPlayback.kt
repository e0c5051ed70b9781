package br.com.albeto.handlebar

/**
 * Estado de reprodução espelhado a partir do player real. PURO, sem android.
 */
object MirroredPlayback {
    /** Posição real, nunca negativa. */
    @JvmStatic
    fun position(realPositionMs: Long): Long = realPositionMs.coerceAtLeast(0L)

    /** Velocidade: zero se parado; tocando, a real ou 1.0 se a real não for positiva. */
    @JvmStatic
    fun speed(realPlaying: Boolean, realSpeed: Float): Float =
        if (realPlaying) {
            // A zero or negative real speed while playing is reported as 1.0.
            if (realSpeed > 0f) realSpeed else 1f
        } else {
            // When stopped, speed is 0 whatever the real speed says.
            0f
        }

    /** Instante da atualização real, ou agora se ele não for positivo. */
    @JvmStatic
    fun updateTime(realUpdateMs: Long, nowMs: Long): Long =
        if (realUpdateMs > 0L) realUpdateMs else nowMs
}
