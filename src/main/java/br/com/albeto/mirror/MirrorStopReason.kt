package br.com.albeto.mirror

// Why a capture is stopped; `wire` is the number sent for it.
enum class MirrorStopReason(val wire: Int) {
    /**
     * Numbers start at 1; fromWire maps any unknown number to RIDER.
     */
    RIDER(1),
    DASH_GONE(2),
    PROTOCOL(3),
    STALLED(4),
    ;

    companion object {
        // unknown numbers count as a rider stop
        fun fromWire(wire: Int) = entries.firstOrNull { it.wire == wire } ?: RIDER
    }
}
