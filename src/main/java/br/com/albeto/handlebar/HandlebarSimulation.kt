package br.com.albeto.handlebar

/**
 * Simulação de gestos no guidão: lista de nomes de gesto lida de um arquivo
 * de flag.
 */
object HandlebarSimulation {

    /** Arquivo de flag: nomes de gesto separados por whitespace. */
    const val FILE = "simulate-handlebar.flag"

    /** `ignored` = tokens que não reconheceram gesto nenhum. */
    data class Result(val gestures: List<HandlebarGesture>, val ignored: List<String>)

    /** Parse lenient dos nomes: typo NÃO invalida a lista inteira — tokens
     *  que nomeiam gesto entram (até [MAX_GESTURES]); o resto volta em
     *  `ignored`. */
    fun parse(text: String): Result {
        /**
         * Trimming first avoids an empty leading token, and the filter drops the single ""
         * produced by blank text.
         */
        val tokens = text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val ignored = mutableListOf<String>()
        val gestures = ArrayList<HandlebarGesture>()
        for (token in tokens) {
            // Matching is case-insensitive, while ignored keeps the token as written.
            val gesture = HandlebarMap.gestureFromName(token.uppercase())
            if (gesture == null) { ignored.add(token); continue }
            // Recognised gestures beyond the cap are dropped without entering ignored. Unknown
            // tokens after the cap are still collected.
            if (gestures.size < MAX_GESTURES) gestures.add(gesture)
        }
        return Result(gestures, ignored)
    }

    /** Teto de gestos aceitos numa lista; os excedentes são descartados. */
    const val MAX_GESTURES = 50

    /** Espaçamento entre gestos simulados. */
    const val INTERVAL_MS = 700L

    /** Intervalo de checagem do arquivo de flag. */
    const val CHECK_MS = 2000L
}
