package br.com.albeto.dashmap

/**
 * The street to ride onto, taken out of a routing-engine instruction.
 *
 * This takes the name after the last phrase that turns toward a road
 * ("onto / toward / para a / na / em direção a X" and the like) and gives
 * just that: "Turn left onto Praça da Sé." gives "Praça da Sé".
 *
 * Best-effort on purpose: when it cannot tell the name it returns the whole
 * sentence.
 */
internal object InstructionStreet {

    // Phrases that hand the rider to a road, in Brazilian Portuguese and English.
    private val CONNECTORS = listOf(
        " para a ", " para o ", " para as ", " para os ", " para ",
        " na ", " no ", " nas ", " nos ", " em ", " pela ", " pelo ",
        " em direção a ", " em direção à ", " em direção ao ", " sentido ",
        " onto ", " on ", " toward ", " towards ", " to ",
    )

    /**
     * The street [instruction] turns the rider toward. Hands the instruction
     * back untouched when it cannot tell, except for the full stop it should
     * not carry.
     */
    fun of(instruction: String?): String {
        // Trailing full stops and spaces go: "Vire na Rua X. " becomes "Vire na Rua X".
        val sentence = instruction.orEmpty().trim().trimEnd('.', ' ')
        if (sentence.isEmpty()) return ""

        val lowered = sentence.lowercase()
        // The rightmost hand-off: a name sits after the one that points at it.
        var marker = -1
        for (connector in CONNECTORS) {
            // Only each connector's last place is tried, and the rightmost name start among all of
            // them wins.
            val at = lowered.lastIndexOf(connector)
            val start = at + connector.length
            // Requiring a name start lets " para a " win over " para ". In "para a Rua X", " para
            // " lands on the lower-case "a" and is refused.
            if (at >= 0 && start < sentence.length && sentence[start].startsLikeAName()
                && start > marker
            ) marker = start
        }
        // No connector is followed by a name, so the trimmed sentence is returned whole.
        if (marker < 0) return sentence

        return sentence.substring(marker).trim()
    }

    // A name begins with a capital letter or a digit ("Praça da Sé", "85-A");
    // a lower-case word is a phrase continuing ("atingir velocidade"), not
    // a place to point at.
    private fun Char.startsLikeAName(): Boolean = isDigit() || isLetter() && isUpperCase()
}
