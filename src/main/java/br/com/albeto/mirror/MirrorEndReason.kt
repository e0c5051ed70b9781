package br.com.albeto.mirror

/**
 * Wire values must stay unique because fromWire takes the first match.
 */
enum class MirrorEndReason(val wire: Int) {
    FINISHED(1),
    /** The encoder, virtual display, projection or their bring-up failed. */
    ENCODER(2);

    companion object {
        /** Unknown wire values read as FINISHED. */
        fun fromWire(wire: Int): MirrorEndReason = entries.firstOrNull { it.wire == wire } ?: FINISHED
    }
}
