package br.com.albeto.navigation

import br.com.albeto.common.UrlText

/** Turns a destination (free text or "<lat>,<lon>") into a link that opens the route in Maps/Waze. */
object NavigationDestination {
    const val MAPS = "maps"
    const val WAZE = "waze"

    /** Navigation app name: "waze" stays, anything else falls back to "maps". */
    fun valid(app: String?): String = if (app == WAZE) WAZE else MAPS

    /** Decimal "<lat>,<lon>" pair, whitespace allowed around the comma. */
    private val COORDINATES_REGEX = Regex("""^(-?\d{1,3}\.\d+)\s*,\s*(-?\d{1,3}\.\d+)$""")

    data class Coordinates(val lat: String, val lon: String)

    fun coordinates(destination: String): Coordinates? {
        // Both parts need a decimal point, so "10,20" is not treated as coordinates and is
        // searched as text.
        val match = COORDINATES_REGEX.matchEntire(destination.trim()) ?: return null
        val (lat, lon) = match.destructured
        val latValue = lat.toDoubleOrNull() ?: return null
        val lonValue = lon.toDoubleOrNull() ?: return null
        // Out-of-range pairs such as "123.4,10.0" match the pattern but are searched as text.
        if (latValue !in -90.0..90.0 || lonValue !in -180.0..180.0) return null
        // Keeps the strings as typed, not the parsed doubles, so "-23.550" keeps its trailing zero
        // in the link.
        return Coordinates(lat, lon)
    }

    /**
     * Web link that opens the destination in [app].
     *
     * Coordinates get a coordinates route (`ll`); anything else is searched (`q`): let the app search for the text itself.
     */
    fun destinationUri(app: String, destination: String): String {
        // Any app name other than "waze", including null, opens Maps.
        val waze = valid(app) == WAZE
        // Coordinates go in unencoded. The pattern allows only digits, minus and dot around the
        // comma.
        coordinates(destination)?.let { (lat, lon) ->
            return if (waze) "https://waze.com/ul?ll=$lat,$lon" else mapsPreview("$lat,$lon")
        }
        // Free text is encoded before going into the query, unlike the coordinates branch.
        val encoded = UrlText.encodeForm(destination.trim())
        return if (waze) "https://waze.com/ul?q=$encoded" else mapsPreview(encoded)
    }

    private fun mapsPreview(destination: String) =
        "https://www.google.com/maps/dir/?api=1&destination=$destination&travelmode=driving"

    /** Reason to block navigation, or `null` when the screen is open, overlays are allowed or a bike is associated. */
    fun blockReason(screenOpen: Boolean, canOverlay: Boolean, bikeAssociated: Boolean): String? =
        if (screenOpen || canOverlay || bikeAssociated) null
        else "app in background without \"Display over other apps\" and without an associated bike"
}
