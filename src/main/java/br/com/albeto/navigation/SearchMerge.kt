package br.com.albeto.navigation

import kotlin.math.abs

/**
 * Merge two suggestion sources (offline geocoder + OSM/POI) into one search list,
 * ORDERING by intent so neither source dominates: name query → named
 * place first; "rua X, 100" → street first; then the rest. */
object SearchMerge {

    /** Maximum difference, in degrees, on both lat AND lon for two suggestions
     *  with the same title to count as the same place. */
    const val SAME_POINT_DEG = 0.0015

    /** Query begins with a street term ("rua", "av", ...). */
    private val STREET_PREFIX = Regex(
        "^(rua|r\\.|av|av\\.|avenida|al\\.|alameda|travessa|tv\\.|estrada|estr\\.|" +
            "rodovia|rod\\.|servid[aã]o|largo|pra[cç]a|beco|viela|ladeira|marginal)(\\s|$)",
        RegexOption.IGNORE_CASE,
    )

    /** Has a digit (number) OR begins with a street term. */
    @JvmStatic
    fun looksLikeStreetAddress(query: String): Boolean =
        query.trim().any { it.isDigit() } || STREET_PREFIX.containsMatchIn(query.trim())

    /**
     * Concatenate `geocoder` then `photon`, collapsing "same place" duplicates
     * (title + ≈location, first one kept). Named queries put `PLACE` first; street
     * queries, `ADDRESS` first. At most `max` items (none when `max` is negative).
     */
    @JvmStatic
    fun merge(
        query: String,
        geocoder: List<AddressSuggestion>,
        photon: List<AddressSuggestion>,
        max: Int,
    ): List<AddressSuggestion> {
        // The geocoder comes first, so when two items are the same place, the geocoder's entry is
        // the one kept.
        val all = geocoder + photon
        val uniq = all.fold(mutableListOf<AddressSuggestion>()) { acc, s ->
            if (acc.none { same(it, s) }) acc.add(s)
            acc
        }
        val places = uniq.filter { it.kind == PlaceKind.PLACE }
        val addresses = uniq.filter { it.kind == PlaceKind.ADDRESS }
        // A digit anywhere counts, so "Loja 2" is ordered with addresses first.
        val ordered = if (looksLikeStreetAddress(query)) addresses + places else places + addresses
        // take throws on a negative count, so a negative max is clamped to 0 and gives an empty
        // list.
        return ordered.take(max.coerceAtLeast(0))
    }

    /** True if title matches (case/whitespace-insensitive) AND both coords within [SAME_POINT_DEG]. */
    private fun same(a: AddressSuggestion, b: AddressSuggestion): Boolean =
        key(a.title) == key(b.title) &&
            abs(a.lat - b.lat) < SAME_POINT_DEG &&
            abs(a.lon - b.lon) < SAME_POINT_DEG

    /**
     * For example, "  Rua   Augusta " gives "rua augusta".
     */
    private fun key(t: String) = t.trim().lowercase().replace(Regex("\\s+"), " ")
}
