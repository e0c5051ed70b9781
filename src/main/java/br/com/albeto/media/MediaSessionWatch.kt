package br.com.albeto.media

/**
 * Guarda, sem Android dentro, o estado de play de cada sessão externa acompanhada.
 *
 * UMA SESSÃO POR CHAVE, não por package. As sessões do próprio app ficam de fora.
 */
class MediaSessionWatch<K>(private val ownPackage: String) {

    private val playing = LinkedHashMap<K, Boolean>()

    val watched: Set<K> get() = playing.keys

    /** Alinha com o que tá aberto agora. Devolve o que ENTROU e o que SAIU. */
    fun sync(sessions: List<WatchedSession<K>>): WatchChange<K> {
        // Own-package sessions never enter the map, so they are never reported as added.
        val alive = sessions.filter { it.candidate.packageName != ownPackage }
        val current = alive.map { it.key }.toSet()

        // The filter builds a separate list before removing, so the map isn't modified while its
        // keys are iterated.
        val removed = playing.keys.filter { it !in current }.also { it.forEach(playing::remove) }

        val added = mutableListOf<K>()
        for (s in alive) {
            if (s.key !in playing) added += s.key
            // Guarda o estado real de play, pra que a passagem de parada pra tocando
            // conte como mudança em onPlayState.
            playing[s.key] = s.candidate.isPlaying
        }
        return WatchChange(added, removed)
    }

    /**
     * Chegou play/pause numa sessão. True = o estado mudou e há o que reescolher.
     */
    fun onPlayState(key: K, isPlaying: Boolean): Boolean {
        // Unknown keys, like sessions already dropped by sync, return false and start nothing.
        val was = playing[key] ?: return false
        if (was == isPlaying) return false
        playing[key] = isPlaying
        return true
    }

    /** Esvazia tudo e devolve as chaves que estavam sendo acompanhadas. */
    fun clear(): List<K> = playing.keys.toList().also { playing.clear() }
}
