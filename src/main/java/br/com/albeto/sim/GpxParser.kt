package br.com.albeto.sim

/**
 * Parses the plotted points out of an exported GPX file.
 *
 * Takes the first kind of shape-bearing point that is present, in this order: track points
 * (`<trkpt>`), route points (`<rtept>`), then waypoints (`<wpt>`). A list of `<wpt>` is a set of
 * markers, not a path, but a route built from them is more useful than nothing.
 */
object GpxParser {
    private val attr = Regex("""(lat|lon)\s*=\s*["']([-+0-9.eE]+)["']""")

    /** Every plotted point in [gpx], in order, or an empty list if it carries no route geometry. */
    fun parse(gpx: String): List<RoutePoint> {
        for (tag in listOf("trkpt", "rtept", "wpt")) {
            // The \b keeps a tag name from matching a longer one that starts with it. The capture
            // includes a trailing "/" on self-closing points, which the attribute regex ignores.
            val pts = Regex("""<$tag\b([^>]*)>""").findAll(gpx)
                .mapNotNull { point(it.groupValues[1]) }
                .toList()
            // The first tag kind that yields any valid point wins. Points of a later kind are
            // ignored even if the earlier kind produced only one.
            if (pts.isNotEmpty()) return pts
        }
        return emptyList()
    }

    /** Reads `lat` / `lon` from a single element's attribute text; `null` if either is missing or junk. */
    private fun point(attrs: String): RoutePoint? {
        var lat: Double? = null
        var lon: Double? = null
        for (m in attr.findAll(attrs)) {
            // One unparseable lat or lon rejects the whole point, even if another match for it
            // would parse.
            val v = m.groupValues[2].toDoubleOrNull() ?: return null
            if (m.groupValues[1] == "lat") lat = v else lon = v
        }
        return if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) RoutePoint(lat, lon) else null
    }
}
