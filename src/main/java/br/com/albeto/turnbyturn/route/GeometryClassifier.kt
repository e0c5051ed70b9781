/*
 * Builds a Route from routing steps. The step polylines are joined into one point list, the index
 * where each step starts is recorded, and each start becomes a Maneuver. A step's type comes from
 * its position, from its instruction text (roundabout or arrival words in Portuguese and English,
 * matched on lowercase) or from the turn angle measured 25 m before and after its start point. A
 * single ARRIVE at the last point is always appended.
 */
package br.com.albeto.turnbyturn.route

import kotlin.math.abs

object GeometryClassifier {

    /**
     * Exclusive upper bounds on the absolute turn angle in degrees for each class; anything at or
     * above sharpMax is a U-turn.
     */
    data class Thresholds(
        val straightMax: Double = 15.0,
        val slightMax: Double = 45.0,
        val normalMax: Double = 120.0,
        val sharpMax: Double = 165.0,
    )

    /**
     * Returns null at the first or last point, or when no neighbour is reachable. It samples
     * points sampleM meters along the path rather than adjacent vertices, so tiny zigzags in dense
     * polylines do not set the angle.
     */
    fun turnAngleDeg(points: List<GeoPoint>, index: Int, sampleM: Double = 25.0): Double? {
        if (index <= 0 || index >= points.lastIndex) return null
        val p = points[index]
        val before = pointAtDistance(points, index, direction = -1, distanceM = sampleM) ?: return null
        val after = pointAtDistance(points, index, direction = +1, distanceM = sampleM) ?: return null
        val inBearing = Geo.bearingDeg(before, p)
        val outBearing = Geo.bearingDeg(p, after)
        return Geo.deltaDeg(inBearing, outBearing)
    }

    fun classifyAngle(
        angleDeg: Double,
        thresholds: Thresholds = Thresholds(),
        rightHandTraffic: Boolean = true,
    ): ManeuverType {
        val a = abs(angleDeg)
        // Perto de 180° o lado do retorno depende da mão de trânsito
        val sign = if (a >= 179.5) !rightHandTraffic else angleDeg > 0
        // With the default thresholds, 30 lands in 15..45 and gives SLIGHT_RIGHT, while -130 lands
        // in 120..165 and gives SHARP_LEFT.
        return when {
            a < thresholds.straightMax -> ManeuverType.STRAIGHT
            a < thresholds.slightMax -> if (sign) ManeuverType.SLIGHT_RIGHT else ManeuverType.SLIGHT_LEFT
            a < thresholds.normalMax -> if (sign) ManeuverType.RIGHT else ManeuverType.LEFT
            a < thresholds.sharpMax -> if (sign) ManeuverType.SHARP_RIGHT else ManeuverType.SHARP_LEFT
            else -> if (sign) ManeuverType.UTURN_RIGHT else ManeuverType.UTURN_LEFT
        }
    }

    private val ROUNDABOUT_WORDS = listOf("rotatória", "rotatoria", "rotunda", "roundabout", "traffic circle", "rotary")

    /**
     * Captures the digits before an optional ordinal suffix and the word for exit, so "pegue a 2ª
     * saída" gives 2.
     */
    private val DIGIT_EXIT = Regex("""(\d+)\s*(?:ª|a|º|o|st|nd|rd|th)?\s*(?:saída|saida|exit)""")

    private val ORDINALS: List<List<String>> = listOf(
        listOf("primeira", "first", "1st"),
        listOf("segunda", "second", "2nd"),
        listOf("terceira", "third", "3rd"),
        listOf("quarta", "fourth", "4th"),
        listOf("quinta", "fifth", "5th"),
        listOf("sexta", "sixth", "6th"),
        listOf("sétima", "setima", "seventh", "7th"),
        listOf("oitava", "eighth", "8th"),
    )

    /**
     * Returns null when the text is not about a roundabout, the exit number when one is found, and
     * 0 for a roundabout with no number. Digits are checked before ordinal words, and the nth
     * ordinal group gives exit n.
     */
    fun roundaboutExit(instruction: String?): Int? {
        if (instruction.isNullOrBlank()) return null
        val lower = instruction.lowercase()
        if (ROUNDABOUT_WORDS.none { lower.contains(it) }) return null
        DIGIT_EXIT.find(lower)?.let { return it.groupValues[1].toInt() }
        ORDINALS.forEachIndexed { idx, words ->
            if (words.any { w -> Regex("""\b$w\b""").containsMatchIn(lower) }) return idx + 1
        }
        return 0
    }

    private val ARRIVAL_WORDS = listOf("destino", "chegou", "chegada", "arrive", "destination")

    /**
     * Plain substring match, so any longer word containing one of the listed words also counts.
     */
    fun isArrival(instruction: String?): Boolean {
        if (instruction.isNullOrBlank()) return false
        val lower = instruction.lowercase()
        return ARRIVAL_WORDS.any { lower.contains(it) }
    }

    /**
     * Gap in meters under which consecutive step polylines are treated as sharing their junction
     * point.
     */
    private const val COINCIDENT_M = 1.0

    fun routeFromSteps(
        steps: List<GeometryStep>,
        thresholds: Thresholds = Thresholds(),
        rightHandTraffic: Boolean = true,
    ): Route {
        val points = mutableListOf<GeoPoint>()
        val startIndices = ArrayList<Int>(steps.size)
        for (step in steps) {
            // Empty polylines get no start index, which keeps startIndices aligned with nonEmpty
            // below.
            if (step.polyline.isEmpty()) continue
            if (points.isEmpty()) {
                startIndices.add(0)
                points += step.polyline
                continue
            }
            val coincides = Geo.distanceM(points.last(), step.polyline.first()) < COINCIDENT_M
            // When the points coincide, the step starts at the existing last point, and the
            // duplicate first vertex is dropped. For example, with 5 points already present the
            // start index is 4.
            startIndices.add(points.size - if (coincides) 1 else 0)
            points += if (coincides) step.polyline.drop(1) else step.polyline
        }

        val nonEmpty = steps.filter { it.polyline.isNotEmpty() }
        val maneuvers = ArrayList<Maneuver>(nonEmpty.size + 1)

        nonEmpty.forEachIndexed { i, step ->
            val index = startIndices[i]
            val turn = turnAngleDeg(points, index)
            val exitNum = roundaboutExit(step.instruction)
            // The order of these cases sets precedence. The first step is always DEPART,
            // roundabout text outranks arrival and geometry, and arrival counts only on the last
            // step.
            val type = when {
                i == 0 -> ManeuverType.DEPART
                exitNum != null -> ManeuverType.ROUNDABOUT
                isArrival(step.instruction) && i == nonEmpty.lastIndex -> ManeuverType.ARRIVE
                turn == null -> ManeuverType.STRAIGHT
                else -> classifyAngle(turn, thresholds, rightHandTraffic)
            }
            // Arrival steps are skipped here because one ARRIVE is appended after the loop.
            if (type == ManeuverType.ARRIVE) return@forEachIndexed
            maneuvers.add(
                Maneuver(
                    pointIndex = index,
                    type = type,
                    street = step.street,
                    instruction = step.instruction,
                    roundaboutExit = exitNum?.takeIf { it > 0 },
                    turnAngleDeg = turn,
                )
            )
        }

        // Appended even with no steps, in which case pointIndex is -1 and street is empty.
        maneuvers.add(
            Maneuver(
                pointIndex = points.lastIndex,
                type = ManeuverType.ARRIVE,
                street = nonEmpty.lastOrNull()?.street ?: "",
            )
        )
        return Route(points, maneuvers)
    }

    /**
     * Walks from index in the given direction, subtracting segment lengths until a segment covers
     * what is left, then interpolates inside it. With segments of 10 m and 30 m and a distance of
     * 25, the remainder is 15 at the second segment, so t=0.5. If the path ends first, the last
     * vertex reached is returned.
     */
    private fun pointAtDistance(
        points: List<GeoPoint>,
        index: Int,
        direction: Int,
        distanceM: Double,
    ): GeoPoint? {
        var remaining = distanceM
        var i = index
        while (true) {
            val j = i + direction
            if (j < 0 || j > points.lastIndex) break
            val segLen = Geo.distanceM(points[i], points[j])
            // The segLen > 0 check stops zero-length segments from dividing by zero.
            if (segLen >= remaining && segLen > 0.0) {
                val t = remaining / segLen
                return Geo.lerp(points[i], points[j], t)
            }
            remaining -= segLen
            i = j
        }
        return if (i != index) points[i] else null
    }
}
