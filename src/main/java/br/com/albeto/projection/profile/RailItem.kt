package br.com.albeto.projection.profile

/**
 * One thing the rail strip can show, identified by a stored [id]. The strip keeps whichever of these
 * are switched on, in declaration order, up to [RailItems.MAX] at a time.
 */
enum class RailItem(val id: String) {
    /**
     * Declaration order is the strip's display and storage order, since selections are sorted by
     * ordinal.
     */
    STATUS("status"),
    RIDE_TIME("ride_time"),
    DISTANCE("distance"),
    MAX_LEAN("max_lean"),
    OUTSIDE_TEMP("outside_temp"),
    SUNSET("sunset"),
    HEADING("heading"),
    ALTITUDE("altitude"),
    AVG_SPEED("avg_speed"),
    RAIN("rain");

    companion object {
        /** Looks an item up by its stored id, or null if none matches. Tolerant of stray case/whitespace. */
        @JvmStatic
        fun fromId(id: String?): RailItem? {
            if (id == null) return null
            // Stored ids are all lowercase, so " Rain " still finds RAIN.
            val key = id.trim().lowercase()
            return entries.firstOrNull { it.id == key }
        }
    }
}
