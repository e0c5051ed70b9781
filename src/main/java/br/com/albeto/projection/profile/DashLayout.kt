package br.com.albeto.projection.profile

/**
 * How the Android Auto projection sits inside the dash frame.
 *
 *  - [MARGIN] — the map reserves the width of the right column.
 *  - [INSETS] — the map occupies the full dash frame and the column is drawn over it.
 */
enum class DashLayout(val id: String) {
    /**
     * These ids are persisted and matched by fromId. Renaming one needs a LEGACY entry for the old
     * id.
     */
    MARGIN("margin"),
    INSETS("insets"),
    ;

    /** Whether the map reserves the right column's width. */
    val reservesWidth: Boolean get() = this == MARGIN

    /** Whether the right column is drawn over the map. */
    val columnOverMap: Boolean get() = !reservesWidth

    /** Whether content insets are sent to Android Auto; currently never. */
    val sendsContentInsets: Boolean get() = false

    /** Whether the session uses the rail-derived density; currently always. */
    val usesRailDensity: Boolean get() = true

    companion object {
        /** The layout used when an id is missing or unknown. */
        val DEFAULT: DashLayout = INSETS

        /** Retired ids mapped to current layouts. */
        private val LEGACY = mapOf("overlay" to INSETS)

        /** Parse a persisted id; anything unknown or missing yields the [DEFAULT] layout. */
        fun fromId(id: String?): DashLayout {
            // Trimmed and lowercased, so " Margin " parses as MARGIN. A null id goes straight to
            // DEFAULT.
            val key = id?.trim()?.lowercase() ?: return DEFAULT
            // Current ids are tried before LEGACY, so a legacy key equal to a current id would
            // never be used.
            return entries.firstOrNull { it.id == key } ?: LEGACY[key] ?: DEFAULT
        }
    }
}
