package br.com.albeto.accessory.music

/**
 * Formats the music-routing log line: whether each Bluetooth audio profile is up, and the
 * A2DP types reported. Pure, so the format is testable.
 */
object RoutingLog {
    /**
     * Each profile counts as connected when its list is non-empty; e.g. a2dpTypes [x, y] adds "
     * (x,y)".
     */
    fun bluetooth(trigger: String, a2dpTypes: List<String>, leAudioTypes: List<String>): String {
        val a2dp = if (a2dpTypes.isEmpty()) "" else " (${a2dpTypes.joinToString(",")})"
        return "routing ($trigger): a2dp connected=${a2dpTypes.isNotEmpty()}$a2dp, le audio connected=${leAudioTypes.isNotEmpty()}"
    }
}
