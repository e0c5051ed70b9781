package br.com.albeto.navigation

/**
 * What the user is actually typing, so the list prioritizes what they mean while
 * still showing the other match as a normal result below it.
 */
enum class PlaceKind {
    /** Named POI / landmark / business matched by name: "MASP", "Farmacia Central". */
    PLACE,

    /** Street (possibly with number): "Rua Augusta, 100" — the fallback address. */
    ADDRESS;

    /** Stable string id of the kind. */
    val id: String get() = when (this) {
        // These ids are fixed strings independent of the constant names, so renaming a constant
        // does not change them.
        PLACE -> "place"
        ADDRESS -> "address"
    }
}
