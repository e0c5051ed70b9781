package br.com.albeto.media

import kotlin.jvm.JvmStatic

/**
 * Qual sessão mostrar no dash — um predicado PURO (sem Android).
 *
 * Entrada SIMPLIFICADA (não é a `MediaController`): o mirror passa o package, se está
 * tocando e a posição na lista como `lastActiveMs`.
 */
object MediaMirrorChooser {
    /**
     * O player externo que toca (fora o próprio app); no empate vale o maior `lastActiveMs`.
     *
     * Null = nada mais tocando; o mirror cai no genérico.
     */
    @JvmStatic
    fun pick(candidates: List<MediaCandidate>, ownPackage: String): MediaCandidate? =
        candidates
            .filter { it.isPlaying && it.packageName != ownPackage }
            .maxByOrNull { it.lastActiveMs }

    /**
     * O player externo a MANTER na tela: o que [pick] escolher; senão a sessão do
     * [currentPackage] mesmo parada (se não for o próprio app).
     */
    @JvmStatic
    fun pickSticky(
        candidates: List<MediaCandidate>,
        ownPackage: String,
        currentPackage: String?,
    ): MediaCandidate? = pick(candidates, ownPackage)
        ?: candidates.firstOrNull { it.packageName == currentPackage && it.packageName != ownPackage }
}
