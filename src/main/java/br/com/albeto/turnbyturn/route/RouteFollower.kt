/*
 * Tracks a vehicle's progress along a fixed route from a stream of GPS fixes and reports the next
 * maneuver, the distances to it and to the end, and whether the vehicle is off route or has
 * arrived. Each update drops fixes whose reported accuracy is too poor. It then matches the point
 * to a polyline segment inside a window around the current progress and moves progress only when
 * that match is close enough. After that it runs the off-route hysteresis and checks for arrival.
 * buildState reads all of this shared state, so it runs last in update.
 */
package br.com.albeto.turnbyturn.route

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Turn-by-turn follower. Feed every [GpsFix]; read the resulting [FollowerState].
 *
 * It projects the fix onto the route polyline near the last known progress
 * (bounded backtrack and lookahead, tolerant of GPS jitter) and detects being off-route
 * with hysteresis.
 */
class RouteFollower(
    val route: Route,
    private val config: FollowerConfig = FollowerConfig(),
) {
    /**
     * Meters along the route; it stays frozen while fixes are too far away.
     */
    private var progressM: Double = 0.0
    private var initialized = false

    private var offRoute = false
    private var offReason: OffRouteReason? = null
    private var arrived = false

    /**
     * Length of the current run of consecutive too-far fixes, and the fix time at which that run
     * began.
     */
    private var farCount = 0
    private var farSinceMs: Long = 0L
    private var wrongWayCount = 0
    /**
     * Consecutive close, right-way fixes counted while off route; used only to decide rejoining.
     */
    private var nearCount = 0

    private var lastCrossTrack: Double = 0.0
    private var lastState: FollowerState? = null

    /** Process one fix and return the current [FollowerState]. */
    fun update(fix: GpsFix): FollowerState {
        // A null accuracy means unknown, and the fix is accepted.
        val acc = fix.accuracyM
        if (acc != null && acc > config.maxAccuracyM) {
            // Too imprecise to trust — report the last known state, mark the fix ignored.
            val last = lastState ?: buildState(fixIgnored = true)
            return last.copy(fixIgnored = true)
        }

        // Heading only at speed; without it rely on distance alone.
        val heading = if ((fix.speedMps ?: 0.0) >= config.headingMinSpeedMps) {
            // A NaN bearing counts as no heading, which turns off both heading checks.
            fix.bearingDeg?.takeIf { !it.isNaN() }
        } else null

        val match = match(fix.point, heading)
        lastCrossTrack = match.distanceM

        val threshold = offThreshold(acc)
        // The first accepted fix sets progress even when it is far away, so the matching window
        // has an anchor.
        if (match.distanceM <= threshold || !initialized) {
            progressM = match.alongM
            initialized = true
        }

        updateOffRoute(fix, match, heading, threshold)

        val remaining = route.lengthM - progressM
        // Once arrived is set, nothing resets it. A negative arrivalDistanceM is clamped to 0.
        // Example: length 1000, progress 985 and arrival distance 20 give remaining 15, so
        // arrived.
        if (!offRoute && remaining <= max(config.arrivalDistanceM, 0.0)) arrived = true

        val state = buildState(fixIgnored = false)
        lastState = state
        return state
    }

    /** The most recent state (or an initial one before any fix). */
    fun state(): FollowerState = lastState ?: buildState(fixIgnored = false)

    private fun offThreshold(acc: Double?): Double {
        // Example: with factor 2 and accuracy 30, byAccuracy is 60; with base 40 and cap 100 the
        // threshold is 60, while accuracy 80 gives 160, which is capped to 100.
        val byAccuracy = config.accuracyFactor * (acc ?: 0.0)
        return min(max(config.offRouteDistanceM, byAccuracy), config.offRouteDistanceCapM)
    }

    private fun updateOffRoute(fix: GpsFix, match: Match, heading: Double?, threshold: Double) {
        val far = match.distanceM > threshold
        // Wrong way is judged only for close matches, so a far fix counts toward far alone.
        val wrongWay = heading != null && match.distanceM <= threshold &&
            Geo.absDelta(heading, match.segmentBearing) > config.wrongWayDeg
        if (far) {
            if (farCount == 0) farSinceMs = fix.timeMs
            farCount++
        } else {
            farCount = 0
        }
        wrongWayCount = if (wrongWay) wrongWayCount + 1 else 0

        // TOO_FAR is tested before WRONG_WAY. Both need offRouteFixes consecutive fixes, and
        // TOO_FAR also needs offRouteMinMs to pass since the run began.
        if (!offRoute) {
            if (
                farCount >= config.offRouteFixes &&
                fix.timeMs - farSinceMs >= config.offRouteMinMs
            ) {
                offRoute = true
                offReason = OffRouteReason.TOO_FAR
            } else if (wrongWayCount >= config.offRouteFixes) {
                offRoute = true
                offReason = OffRouteReason.WRONG_WAY
            }
            if (offRoute) {
                nearCount = 0
                return
            }
        } else {
            // Rejoining uses the fixed onRouteDistanceM instead of the accuracy-based threshold,
            // which gives separate enter and leave limits.
            val nearThisFix = match.distanceM <= config.onRouteDistanceM && !wrongWay
            nearCount = if (nearThisFix) nearCount + 1 else 0
            if (nearCount >= config.onRouteFixes) {
                offRoute = false
                offReason = null
                farCount = 0
                wrongWayCount = 0
                // Progress snaps to the rejoin point, which may lie far ahead because the window
                // has no lookahead limit while off route.
                progressM = match.alongM
            }
        }
    }

    private fun match(p: GeoPoint, heading: Double?): Match {
        val pts = route.points
        val cum = route.cumulativeM
        val windowStart = if (initialized) progressM - config.maxBacktrackM else 0.0
        // The window has no upper limit before the first fix or while off route, so a rejoin
        // anywhere ahead can be found.
        val windowEnd = if (initialized && !offRoute) progressM + config.maxLookaheadM else Double.MAX_VALUE

        var bestAny: Match? = null
        var bestConsistent: Match? = null
        for (i in 0 until pts.size - 1) {
            if (cum[i + 1] < windowStart) continue
            // Cumulative distances rise along the route, so once a segment starts past the window,
            // every later one does too.
            if (cum[i] > windowEnd) break
            val segLen = cum[i + 1] - cum[i]
            // Zero-length segments from repeated points are skipped because they have no length to
            // place the projection along.
            if (segLen <= 0.0) continue
            val proj = Geo.projectOnSegment(p, pts[i], pts[i + 1])
            val along = cum[i] + proj.t * segLen
            val segBearing = Geo.bearingDeg(pts[i], pts[i + 1])
            val cand = Match(along, proj.distanceM, segBearing)

            if (bestAny == null || better(cand, bestAny)) bestAny = cand

            // When heading is available, prefer segments roughly along it (anti wrong-way).
            val consistent = heading == null || Geo.absDelta(heading, segBearing) <= config.headingToleranceDeg
            if (consistent && (bestConsistent == null || better(cand, bestConsistent))) bestConsistent = cand
        }
        // When no segment lies in the window, the distance is MAX_VALUE, so the fix counts as far
        // and progress is kept.
        if (bestAny == null) return Match(progressM, Double.MAX_VALUE, 0.0)

        val chosen = bestConsistent
        // A heading-consistent match wins unless it is more than 25 m farther away than the
        // nearest match. Example: consistent 30 m against nearest 10 m, and 30 <= 35, so the
        // consistent match is chosen.
        return if (chosen != null && chosen.distanceM <= bestAny.distanceM + HEADING_SLACK_M) chosen else bestAny
    }

    private fun better(a: Match, b: Match): Boolean = when {
        // Distances within 1 m of each other count as a tie.
        a.distanceM < b.distanceM - 1.0 -> true
        a.distanceM > b.distanceM + 1.0 -> false
        // Near-tie: prefer the one closest to current progress.
        else -> abs(a.alongM - progressM) < abs(b.alongM - progressM)
    }

    private fun buildState(fixIgnored: Boolean): FollowerState {
        val mans = route.maneuvers
        // First non-DEPART maneuver not yet passed, or -1 if none.
        var nextIndex = -1
        for (i in mans.indices) {
            val m = mans[i]
            val upcoming = m.type != ManeuverType.DEPART &&
                route.distanceAlongM(m) + config.passMarginM > progressM
            if (upcoming) {
                nextIndex = i
                break
            }
        }
        if (arrived) {
            // Lock onto the ARRIVE maneuver.
            nextIndex = mans.indexOfLast { it.type == ManeuverType.ARRIVE }
        }
        val next = mans.getOrNull(nextIndex)
        val distToNext = next?.let { max(0.0, route.distanceAlongM(it) - progressM) } ?: 0.0
        val afterNext = mans.getOrNull(nextIndex + 1)
        // A follow-up maneuver is reported only when it comes within thenWithinM after the next
        // one and the vehicle has not arrived.
        val then = if (next != null && !arrived && afterNext != null &&
            route.distanceAlongM(afterNext) - route.distanceAlongM(next) <= config.thenWithinM
        ) {
            afterNext
        } else {
            null
        }

        return FollowerState(
            progressM = progressM,
            remainingM = max(0.0, route.lengthM - progressM),
            nextManeuver = next,
            nextManeuverOrdinal = nextIndex,
            distanceToNextM = if (arrived) 0.0 else distToNext,
            thenManeuver = then,
            crossTrackM = lastCrossTrack,
            offRoute = offRoute,
            offRouteReason = offReason,
            arrived = arrived,
            fixIgnored = fixIgnored,
        )
    }

    private data class Match(val alongM: Double, val distanceM: Double, val segmentBearing: Double)

    private companion object {
        const val HEADING_SLACK_M = 25.0
    }
}
