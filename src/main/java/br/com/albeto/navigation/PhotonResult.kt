package br.com.albeto.navigation

import br.com.albeto.common.GeoCoords
import br.com.albeto.common.UrlText
import kotlin.math.floor

/**
 * OSM place search through Photon (OpenStreetMap data): builds the request
 * URL and turns the GeoJSON response into places and search suggestions.
 *
 * Named PhotonResult, not Photon, so the vendor name stays out of the
 * UI's word for what it is talking about.
 */
object PhotonResult {

    /** Grid step, in degrees. */
    const val GRID_DEG = 0.05

    /** Rounds a coordinate with [GeoCoords.round]. */
    @JvmStatic
    fun roundCoord(v: Double): Double = GeoCoords.round(v)

    /** Photon's search endpoint. A setting so a run can point it at a server on this machine
     *  (system property `albeto.photon.url`, or set it); the default is the public service. */
    @JvmStatic
    var baseUrl: String = System.getProperty("albeto.photon.url") ?: "https://photon.komoot.io/api/"

    /** Photon GET URL. The query is trimmed and form-encoded, the limit is
     *  clamped to 1..20, and lat/lon are added as a ranking bias only when
     *  both are given and valid per [GeoCoords]. */
    @JvmStatic
    fun url(query: String, limit: Int, lat: Double?, lon: Double?): String {
        val sb = StringBuilder(baseUrl)
            .append("?q=").append(UrlText.encodeForm(query.trim()))
            .append("&limit=").append(limit.coerceIn(1, 20))
        // A lone lat or lon is ignored. The bias is sent only as a pair.
        if (lat != null && lon != null && GeoCoords.isValid(lat, lon)) {
            sb.append("&lat=").append(GeoCoords.format(lat))
                .append("&lon=").append(GeoCoords.format(lon))
        }
        return sb.toString()
    }

    /** Photon GeoJSON FeatureCollection → normalized places. Features
     *  missing geometry or valid coordinates are dropped, never fabricated;
     *  missing properties read as empty text. The district falls back to
     *  'locality' and the city to 'county' when empty. Malformed or empty
     *  JSON → empty list, never a crash. */
    @JvmStatic
    fun parse(json: String): List<PhotonPlace> {
        // A parse failure reported as IllegalArgumentException is treated as no root, so the
        // caller gets an empty list instead of an exception.
        val root = try { JsonReader(json).readRoot() } catch (_: IllegalArgumentException) { null }
        val collection = root as? Map<*, *> ?: return emptyList()
        val features = collection["features"] as? List<*> ?: return emptyList()
        return features.mapNotNull { (it as? Map<*, *>)?.let(::feature) }
    }

    private fun feature(f: Map<*, *>): PhotonPlace? {
        val geometry = f["geometry"] as? Map<*, *> ?: return null
        val coords = geometry["coordinates"] as? List<*> ?: return null
        // GeoJSON stores positions as [longitude, latitude], so index 0 is lon and index 1 is lat.
        val lon = coords.getOrNull(0) as? Double ?: return null
        val lat = coords.getOrNull(1) as? Double ?: return null
        if (!GeoCoords.isValid(lat, lon)) return null
        // Without properties the place is still kept, and every text field reads as "".
        val p = f["properties"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return PhotonPlace(
            name = text(p, "name"),
            street = text(p, "street"),
            houseNumber = text(p, "housenumber"),
            district = text(p, "district").ifEmpty { text(p, "locality") },
            city = text(p, "city").ifEmpty { text(p, "county") },
            state = text(p, "state"),
            osmKey = text(p, "osm_key"),
            osmValue = text(p, "osm_value"),
            type = text(p, "type"),
            lat = lat, lon = lon,
        )
    }

    /** A GeoJSON property that is missing or neither string nor number is "",
     *  never an exception. Strings are whitespace-cleaned, and integral
     *  numbers drop their ".0" (21, not 21.0). */
    private fun text(p: Map<*, *>, key: String): String =
        when (val v = p[key]) {
            is String -> clean(v)
            is Double -> if (v == floor(v)) v.toLong().toString() else v.toString()
            else -> ""
        }

    private val NON_PLACE_KEYS = setOf("highway", "place", "boundary", "landuse", "natural", "waterway", "railway")

    /** True when Photon matched a NAMED PLACE (POI/landmark/business), not just a street.
     *  Unnamed results, non-place OSM keys and names that contain the street name are excluded. */
    @JvmStatic
    fun isPlace(p: PhotonPlace): Boolean {
        if (p.name.isEmpty() || p.osmKey in NON_PLACE_KEYS) return false
        val streetLc = p.street.lowercase()
        // The isEmpty check is required because every name contains the empty string, which would
        // reject every place without a street. A name "Padaria Rua Augusta" on street "Rua
        // Augusta" is not a place.
        return p.street.isEmpty() || !p.name.lowercase().contains(streetLc)
    }

    /**
     * Normalize one place into the shared [AddressSuggestion] (title = name/street,
     * subtitle = whatever is left, `lat`/`lon` = place coords). One wording for both
     * kinds so the card reads the same.
     * `null` when there is neither a title nor any context part to show.
     */
    @JvmStatic
    fun toSuggestion(p: PhotonPlace): AddressSuggestion? {
        // For street "Rua Augusta" and number "100" this is "Rua Augusta, 100". With no street it
        // is "", and the number alone is not used.
        val streetLine = if (p.street.isEmpty()) "" else
            if (p.houseNumber.isEmpty()) p.street else "${p.street}, ${p.houseNumber}"
        val isPlace = isPlace(p)
        val title: String
        val ctx = mutableListOf<String>()
        when {
            isPlace -> { title = p.name; if (streetLine.isNotEmpty()) ctx.add(streetLine) }
            streetLine.isNotEmpty() -> title = streetLine
            // With no street, the house number is attached to the name, e.g. "Edificio X, 12".
            p.name.isNotEmpty() ->
                title = if (p.houseNumber.isEmpty()) p.name else "${p.name}, ${p.houseNumber}"
            else -> title = ""
        }
        // Context is kept in the order district, city, state, after any street line from a place.
        ctx += listOf(p.district, p.city, p.state)
        val subtitle = withoutRepeats(ctx, title)
        // When there is no title, the first remaining context part is promoted. District "Centro"
        // and city "Santos" give title "Centro" and subtitle "Santos".
        if (title.isEmpty()) {
            if (subtitle.isEmpty()) return null
            return AddressSuggestion(subtitle.first(), subtitle.drop(1).joinToString(", "),
                p.lat, p.lon, PlaceKind.ADDRESS)
        }
        return AddressSuggestion(
            title, subtitle.joinToString(", "), p.lat, p.lon,
            if (isPlace) PlaceKind.PLACE else PlaceKind.ADDRESS)
    }

    /** Convenience that turns Photon JSON into normalized choices with coords. */
    @JvmStatic
    fun suggestions(json: String): List<AddressSuggestion> =
        parse(json).mapNotNull(::toSuggestion)

    /** Drop empty and case-insensitively-repeated parts, also against the title. */
    private fun withoutRepeats(parts: List<String>, title: String): List<String> {
        val seen = HashSet<String>()
        val titleLc = title.lowercase()
        return parts.filter { it.isNotEmpty() }
            .filter { it.lowercase() != titleLc && seen.add(it.lowercase()) }
    }

    /**
     * Collapses any run of whitespace, including newlines and tabs, into one space.
     */
    private fun clean(s: String) = s.trim().replace(Regex("\\s+"), " ")
}
