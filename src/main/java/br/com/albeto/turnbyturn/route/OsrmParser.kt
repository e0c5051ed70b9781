/*
 * Turns an OSRM route JSON string into a Route by walking every leg's steps in order. Each step's
 * decoded geometry is appended to one shared point list, and each usable step becomes a Maneuver.
 * Equal consecutive points are collapsed, so a maneuver's pointIndex is worked out from the list's
 * state before that step's points are appended. mapType turns OSRM type and modifier strings into
 * a ManeuverType, while streetOf and decodeGeometry supply the street label and the points.
 * Structural problems are raised as RouteParseException.
 */
package br.com.albeto.turnbyturn.route

/**
 * OSRM route v5 JSON parser. Requires `steps=true`.
 * Parses the route at [routeIndex] into a [Route].
 */
object OsrmParser {

    /**
     * precision is only used for encoded-polyline string geometry; GeoJSON coordinate objects
     * ignore it.
     */
    fun parse(json: String, precision: Int = 5, routeIndex: Int = 0): Route {
        val root = Json.parse(json).obj() ?: throw RouteParseException("not an object")
        // A missing code is accepted, but any code other than "Ok" throws, with the message
        // appended when present.
        root.get("code").str()?.let { code ->
            if (code != "Ok") throw RouteParseException("OSRM code $code" + (root.get("message").str()?.let { ": $it" } ?: ""))
        }

        val routes = root.get("routes").arr()
        // A routeIndex past the end of routes, or a non-object entry, throws rather than falling
        // back to another route.
        val route = routes.getOrNull(routeIndex)?.obj()
            ?: throw RouteParseException("no route $routeIndex")
        val legs = route.get("legs").arr()
        if (legs.isEmpty()) throw RouteParseException("no legs")

        val points = ArrayList<GeoPoint>()
        val maneuvers = ArrayList<Maneuver>()

        legs.forEachIndexed { legIdx, legEl ->
            val leg = legEl.obj()
            val steps = leg?.get("steps").arr()
            if (steps.isEmpty()) {
                throw RouteParseException("leg $legIdx without steps (request steps=true)")
            }
            val isLastLeg = legIdx == legs.lastIndex
            for (stepEl in steps) {
                // A non-object step is skipped before decoding and adds neither points nor a
                // maneuver.
                val step = stepEl.obj() ?: continue
                val stepPts = decodeGeometry(step.get("geometry"), precision)
                // A step without a maneuver object is dropped before its points are appended, so
                // its geometry is lost too.
                val man = step.get("maneuver").obj() ?: continue

                // Vertex of the maneuver: the shared junction vertex when this step's
                // geometry starts where the previous one ended (or has no geometry),
                // otherwise the first point appended for this step.
                val approachIdx = when {
                    points.isEmpty() -> 0
                    // Example: the points end at P with lastIndex 9. A step starting at P gets
                    // index 9, while a step starting elsewhere gets 10, its first appended point.
                    stepPts.isEmpty() || stepPts.first() == points.last() -> points.lastIndex
                    else -> points.size
                }
                // Only a point equal to the current last one is skipped. Repeats that are not
                // consecutive are kept.
                for (p in stepPts) if (points.isEmpty() || points.last() != p) points.add(p)

                // A depart is kept only on the first leg; an arrive on any leg but the
                // last is an intermediate stop (WAYPOINT).
                val typeStr = man.get("type").str() ?: continue
                var type = mapType(typeStr, man.get("modifier").str(), step.get("driving_side").str())
                // The points were already appended above, so a later leg's depart adds geometry
                // but no maneuver. A missing type string likewise keeps the geometry.
                if (type == ManeuverType.DEPART && legIdx > 0) continue
                if (type == ManeuverType.ARRIVE && !isLastLeg) type = ManeuverType.WAYPOINT

                // [Maneuver.instruction] is left null.
                val bBefore = man.get("bearing_before").num()
                val bAfter = man.get("bearing_after").num()
                // The check uses the raw type string, so a WAYPOINT converted from "arrive" also
                // gets a null angle.
                val turnAngle = if (bBefore != null && bAfter != null && typeStr !in listOf("depart", "arrive")) {
                    Geo.deltaDeg(bBefore, bAfter)
                } else null

                // The exit is kept only for ROUNDABOUT and only when positive. Zero, negative or
                // other types yield null.
                val exit = man.get("exit").int()?.takeIf {
                    type == ManeuverType.ROUNDABOUT && it > 0
                }

                maneuvers.add(Maneuver(
                    pointIndex = approachIdx,
                    type = type,
                    street = streetOf(step),
                    roundaboutExit = exit,
                    turnAngleDeg = turnAngle,
                ))
            }
        }
        // Checked here so that a too-short geometry surfaces as RouteParseException before Route's
        // own requirement fails.
        if (points.size < 2) throw RouteParseException("route geometry too short")
        return Route(points, maneuvers)
    }

    /** Street of a step: step.name, ref only when name is blank. */
    private fun streetOf(step: Json.Obj): String {
        val name = step.get("name").str().orEmpty()
        val ref = step.get("ref").str().orEmpty()
        // The name wins whenever it is not blank. A blank name and blank ref give "".
        return when { name.isNotBlank() -> name; ref.isNotBlank() -> ref; else -> "" }
    }

    private fun decodeGeometry(g: Json?, precision: Int): List<GeoPoint> = when (g) {
        is Json.Str -> EncodedPolyline.decode(g.value, precision)
        is Json.Obj -> g.get("coordinates").arr().mapNotNull { ce ->
            val c = ce.arr()
            // GeoJSON stores [lon, lat]. A pair missing either number is dropped instead of
            // failing the parse.
            val lon = c.getOrNull(0)?.num(); val lat = c.getOrNull(1)?.num()
            if (lon != null && lat != null) GeoPoint(lat, lon) else null
        }
        else -> emptyList()
    }

    /**
     * drivingSide only affects "uturn": "left" gives UTURN_RIGHT, and anything else, including
     * null, gives UTURN_LEFT.
     */
    fun mapType(type: String, modifier: String?, drivingSide: String? = null): ManeuverType {
        // On-ramp/off-ramp/fork with a left/right modifier become keep_left/keep_right.
        // merge: the modifier is the side to merge to; otherwise it's "straight".
        val byMod = when (modifier) {
            "uturn" -> if (drivingSide == "left") ManeuverType.UTURN_RIGHT else ManeuverType.UTURN_LEFT
            "sharp right" -> ManeuverType.SHARP_RIGHT
            "right" -> ManeuverType.RIGHT
            "slight right" -> ManeuverType.SLIGHT_RIGHT
            "sharp left" -> ManeuverType.SHARP_LEFT
            "left" -> ManeuverType.LEFT
            "slight left" -> ManeuverType.SLIGHT_LEFT
            else -> ManeuverType.STRAIGHT
        }
        // Types not listed, such as "turn", use the modifier mapping directly. For example, "turn"
        // with "right" gives RIGHT, and an unknown or missing modifier gives STRAIGHT.
        return when (type) {
            "depart" -> ManeuverType.DEPART
            "arrive" -> ManeuverType.ARRIVE
            "roundabout", "rotary", "roundabout turn" -> ManeuverType.ROUNDABOUT
            "exit rotary", "exit roundabout" -> ManeuverType.EXIT_ROUNDABOUT
            "fork", "on ramp", "off ramp" -> when (byMod) {
                // For example, a fork with "slight left" gives KEEP_LEFT. Sharp and uturn
                // modifiers pass through unchanged.
                ManeuverType.LEFT, ManeuverType.SLIGHT_LEFT -> ManeuverType.KEEP_LEFT
                ManeuverType.RIGHT, ManeuverType.SLIGHT_RIGHT -> ManeuverType.KEEP_RIGHT
                else -> byMod
            }
            "merge" -> when (byMod) {
                // For example, a merge with "sharp left" gives MERGE_LEFT. A straight or missing
                // modifier gives STRAIGHT.
                ManeuverType.LEFT, ManeuverType.SLIGHT_LEFT, ManeuverType.SHARP_LEFT -> ManeuverType.MERGE_LEFT
                ManeuverType.RIGHT, ManeuverType.SLIGHT_RIGHT, ManeuverType.SHARP_RIGHT -> ManeuverType.MERGE_RIGHT
                else -> ManeuverType.STRAIGHT
            }
            else -> byMod
        }
    }
}
