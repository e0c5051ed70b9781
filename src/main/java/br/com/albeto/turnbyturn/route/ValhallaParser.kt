package br.com.albeto.turnbyturn.route

/**
 * Parses a Valhalla `/route` response (`trip`) into a [Route].
 *
 * Shapes are decoded at precision 6; leg shapes are spliced dropping their duplicated
 * first point, and maneuver `begin_shape_index` values are offset to stay exact in the
 * joined polyline.
 */
object ValhallaParser {

    fun parse(json: String): Route {
        val root = Json.parse(json).obj() ?: throw RouteParseException("not an object")
        val trip = root.get("trip").obj()
            ?: throw RouteParseException("no trip" + (root.get("error").str()?.let { ": $it" } ?: ""))
        val legs = trip.get("legs").arr()
        if (legs.isEmpty()) throw RouteParseException("no legs")

        val points = ArrayList<GeoPoint>()
        val maneuvers = ArrayList<Maneuver>()

        legs.forEachIndexed { legIndex, legVal ->
            val leg = legVal.obj() ?: throw RouteParseException("bad leg $legIndex")
            val shape = leg.get("shape").str() ?: throw RouteParseException("leg $legIndex without shape")
            val legPoints = EncodedPolyline.decode(shape, 6)
            if (legPoints.size < 2) throw RouteParseException("leg $legIndex shape too short")

            // Each later leg's first point repeats the previous leg's last point. Leg index 0
            // therefore maps to the last point already stored. For example, after a 10-point first
            // leg (0–9), the second leg's index 3 becomes 9 + 3 = 12.
            val offset = if (points.isEmpty()) 0 else points.size - 1
            // The first leg is kept whole, and later legs drop their duplicated first point.
            if (points.isEmpty()) points.addAll(legPoints) else points.addAll(legPoints.drop(1))

            val isLastLeg = legIndex == legs.lastIndex

            for (mVal in leg.get("maneuvers").arr()) {
                // Malformed entries, entries without a type and unmapped types are skipped rather
                // than failing the whole route.
                val m = mVal.obj() ?: continue
                val code = m.get("type").int() ?: continue
                var type = mapType(code) ?: continue
                // An ARRIVE only counts as the final arrival on the trip's last leg.
                if (type == ManeuverType.DEPART && legIndex > 0) continue
                if (type == ManeuverType.ARRIVE && !isLastLeg) type = ManeuverType.WAYPOINT

                // The index is clamped into this leg's shape, and a missing index falls back to
                // the leg start.
                val beginIdx = m.get("begin_shape_index").int()?.coerceIn(0, legPoints.lastIndex) ?: 0
                // begin_street_names is used only when street_names yields no strings.
                val streets = m.get("street_names").arr().mapNotNull { it.str() }.ifEmpty {
                    m.get("begin_street_names").arr().mapNotNull { it.str() }
                }
                maneuvers.add(
                    Maneuver(
                        pointIndex = offset + beginIdx,
                        type = type,
                        street = streets.firstOrNull().orEmpty(),
                        instruction = m.get("instruction").str(),
                        roundaboutExit = m.get("roundabout_exit_count").int()
                            ?.takeIf { type == ManeuverType.ROUNDABOUT && it > 0 },
                    ),
                )
            }
        }

        return Route(points, maneuvers)
    }

    /** Maps a Valhalla maneuver type code to a [ManeuverType], or null if unmapped. */
    fun mapType(code: Int): ManeuverType? = when (code) {
        1, 2, 3 -> ManeuverType.DEPART
        4, 5, 6 -> ManeuverType.ARRIVE
        7, 8 -> ManeuverType.STRAIGHT
        9 -> ManeuverType.SLIGHT_RIGHT
        10 -> ManeuverType.RIGHT
        11 -> ManeuverType.SHARP_RIGHT
        12 -> ManeuverType.UTURN_RIGHT
        13 -> ManeuverType.UTURN_LEFT
        14 -> ManeuverType.SHARP_LEFT
        15 -> ManeuverType.LEFT
        16 -> ManeuverType.SLIGHT_LEFT
        // ramps and forks approximated by keep-*
        18, 20, 23 -> ManeuverType.KEEP_RIGHT
        19, 21, 24 -> ManeuverType.KEEP_LEFT
        17 -> ManeuverType.STRAIGHT
        22 -> ManeuverType.STRAIGHT
        25 -> ManeuverType.STRAIGHT
        26 -> ManeuverType.ROUNDABOUT
        27 -> ManeuverType.EXIT_ROUNDABOUT
        28, 29 -> ManeuverType.STRAIGHT
        38 -> ManeuverType.MERGE_LEFT
        37 -> ManeuverType.MERGE_RIGHT
        else -> null // unknown code: never crash
    }
}
