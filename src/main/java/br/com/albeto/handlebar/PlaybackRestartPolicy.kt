package br.com.albeto.handlebar

/**
 * Guard do autoplay fantasma: detecta um aumento no número de media players
 * fora do próprio start e devolve quanto esperar antes de reagir.
 *
 *  - settle: logo após o próprio start, os eventos são ignorados e não
 *    atualizam o baseline;
 *  - a janela mínima entre starts mede a partir do último start do próprio app.
 * PURO, sem android.
 */
class PlaybackRestartPolicy(
    val minGapMs: Long = 3000L,
    val settleMs: Long = 1500L,
) {
    /**
     * -1 means no baseline, so the first counted event after a reset only records the count.
     */
    private var baseline = -1
    private var lastOwnStartMs: Long? = null

    /** Chamar em TODO start do próprio app. Reseta baseline e ancora a
     *  janela. */
    fun onOwnTrackStarted(nowMs: Long) {
        baseline = -1
        lastOwnStartMs = nowMs
    }

    /** Chamar em cada callback de reprodução. Retorna o DELAY em ms se este
     *  evento é um aumento de players sobre o baseline, ou null. */
    fun onPlayback(nowMs: Long, mediaPlayers: Int): Long? {
        // Dentro do settle do próprio start o evento não atualiza o baseline.
        val own = lastOwnStartMs
        // With own start at 10000 and settle 1500, an event at 11400 is ignored, while one at
        // 11500 counts.
        if (own != null && nowMs - own < settleMs) return null
        val prev = baseline
        baseline = mediaPlayers
        // An equal or lower count still replaces the baseline.
        if (prev < 0 || mediaPlayers <= prev) return null // sem pico
        // Without any own start there is no gap to respect, so react immediately.
        if (own == null) return 0L
        // With own start 10000 and minGap 3000, a spike at 12000 waits 1000 ms; at 13500 it waits
        // 0.
        return maxOf(0L, own + minGapMs - nowMs)
    }
}
