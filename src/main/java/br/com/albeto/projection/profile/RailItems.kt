package br.com.albeto.projection.profile

/**
 * The pure selection logic for the strip — a fixed ordering, a cap, and the stored string.
 */
object RailItems {

    /** There is only room on the strip for this many items at a time. */
    const val MAX = 4

    /** What a first run shows. */
    val DEFAULT: List<RailItem> = listOf(
        RailItem.STATUS, RailItem.RIDE_TIME, RailItem.MAX_LEAN, RailItem.SUNSET,
    )

    /**
     * A selection in canonical order (the order of [RailItem] declaration), dropped of duplicates and
     * capped at [MAX]. The strip's order is law: it is not the order a rider switched things on in.
     */
    @JvmStatic
    fun normalize(items: List<RailItem>): List<RailItem> = items.distinct().sortedBy { it.ordinal }.take(MAX)

    /** [normalize] of the ids that match a known item; unknown or blank ones are simply ignored. */
    @JvmStatic
    fun ofIds(ids: List<String>): List<RailItem> = normalize(ids.mapNotNull(RailItem::fromId))

    /**
     * Reads the stored string back. A fresh install — [saved] of null — gets [DEFAULT]; a blank string
     * is a deliberate choice of nothing and is kept as such.
     */
    @JvmStatic
    fun parse(saved: String?): List<RailItem> {
        if (saved == null) return DEFAULT
        // Splitting a blank string gives one empty piece that matches nothing, so the result is an
        // empty selection, not the default.
        return ofIds(saved.split(','))
    }

    /** The stored string: the chosen ids in canonical order, comma-joined. */
    @JvmStatic
    fun format(items: List<RailItem>): String = normalize(items).joinToString(",") { it.id }

    /** Whether [item] can be switched ON just now — it is not already and the strip has room for it. */
    @JvmStatic
    fun canTurnOn(selection: List<RailItem>, item: RailItem): Boolean =
        item !in selection && selection.size < MAX

    /** The selection with [item] switched on or off. Turning one on past [MAX] is refused. */
    @JvmStatic
    fun toggle(selection: List<RailItem>, item: RailItem, on: Boolean): List<RailItem> {
        // Normalizing first caps an oversized input at MAX, so the size check below sees at most
        // four.
        val current = normalize(selection)
        if (!on) return current - item
        // A duplicate or a full strip returns the selection unchanged; nothing already chosen is
        // bumped to make room.
        if (item in current || current.size >= MAX) return current
        return normalize(current + item)
    }

    /**
     * Parses a comma-separated flag value into items — same validation as [ofIds]. Null input or a
     * value with no recognizable ids returns null ("no override").
     */
    @JvmStatic
    fun flag(text: String?): List<RailItem>? {
        if (text == null) return null
        // Unlike parse, an empty result becomes null, so a flag of only unknown ids means no
        // override rather than an empty strip.
        return ofIds(text.split(',')).takeIf { it.isNotEmpty() }
    }
}
