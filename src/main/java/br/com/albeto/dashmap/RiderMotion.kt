package br.com.albeto.dashmap

import br.com.albeto.turnbyturn.route.Geo
import br.com.albeto.turnbyturn.route.GeoPoint
import br.com.albeto.turnbyturn.route.GpsFix
import br.com.albeto.turnbyturn.route.Route
import kotlin.math.exp

/**
 * Decides where the rider-arrow sits on the dash map between GPS fixes: dead
 * reckoning ahead of the newest fix, snapping to the matched route, and blending
 * the drawn pose toward that target. A pure class driven by caller-supplied
 * timestamps, so the map screen only forwards fixes and draws whatever [pose]
 * returns.
 */
class RiderMotion {

    private var fixPoint: GeoPoint? = null
    private var fixAtMs: Long = 0L
    private var speedMps: Double = 0.0
    private var bearingDeg: Double? = null
    private var route: Route? = null
    private var progressM: Double? = null
    private var shown: RiderPose? = null
    private var shownAtMs: Long = 0L

    /** True once at least one fix was accepted. */
    val hasFix: Boolean get() = fixPoint != null

    /** The newest fix position, or null before the first. */
    val lastFix: GeoPoint? get() = fixPoint

    /** Age of the newest fix in ms (`Long.MAX_VALUE` before the first one). */
    fun fixAgeMs(nowMs: Long): Long =
        if (fixPoint == null) Long.MAX_VALUE else nowMs - fixAtMs

    /**
     * Accepts one GPS fix plus the session's current progress for it.
     *
     * A fix that is not moving and lies within [STILL_RADIUS_M] of the previous
     * one only re-anchors the time. Otherwise the fix becomes the new anchor, and
     * while moving its course over ground (when present) becomes the bearing.
     */
    fun fix(nowMs: Long, fix: GpsFix, route: Route?, progressM: Double?, onRoute: Boolean) {
        // Null, NaN or negative speed reads as 0, so such a fix counts as not moving.
        val speed = fix.speedMps?.takeIf { !it.isNaN() && it >= 0.0 } ?: 0.0
        val moving = speed >= MOVING_MPS
        // Snapping applies only while the rider is matched to the route —
        // off-route the plain GPS position is drawn, with no route geometry.
        val snapRoute = if (onRoute && progressM != null) route else null

        val previous = fixPoint
        if (!moving && previous != null &&
            Geo.distanceM(previous, fix.point) < STILL_RADIUS_M
        ) {
            // Stationary jitter, not motion: just re-anchor, and forget the route
            // snap once the match is gone.
            fixAtMs = nowMs
            // Dead reckoning stops here, while fixPoint and bearingDeg stay as they are, so GPS
            // jitter inside the radius never shifts or turns the arrow.
            speedMps = 0.0
            // While still matched, the stored progress is kept; this fix's progressM is not taken.
            if (snapRoute == null) {
                this.route = null
                this.progressM = null
            }
            return
        }

        fixPoint = fix.point
        fixAtMs = nowMs
        speedMps = if (moving) speed else 0.0
        // Bearing changes only on moving fixes. A missing or NaN course keeps the previous
        // bearing.
        if (moving) {
            fix.bearingDeg
                ?.takeIf { !it.isNaN() }
                ?.let { bearingDeg = Geo.normalize360(it) }
        }
        this.route = snapRoute
        // Keeps route and progressM either both set or both null, which target() relies on.
        this.progressM = snapRoute?.let { progressM }
    }

    /**
     * The pose to draw at [nowMs]: the previously drawn pose blended toward the
     * current target by two exponentials (position and heading), snapping outright
     * when the target is more than [SNAP_M] away or nothing was drawn yet. Returns
     * null before the first fix.
     *
     * Calling this advances the blend state.
     */
    fun pose(nowMs: Long): RiderPose? {
        val target = target(nowMs) ?: return null
        val prev = shown
        // The first draw, or a gap over SNAP_M, jumps straight to the target with no blend.
        if (prev == null || Geo.distanceM(prev.point, target.point) > SNAP_M) {
            shown = target
            shownAtMs = nowMs
            return target
        }
        // Time since the last drawn pose, clamped to 0..1 s.
        val dt = (nowMs - shownAtMs).coerceIn(0L, 1000L).toDouble()
        // At dt = 100 ms: alphaPoint ≈ 0.28 and alphaHeading ≈ 0.15. At the 1 s cap: ≈ 0.96 and ≈
        // 0.81.
        val alphaPoint = 1.0 - exp(-dt / POSITION_TAU_MS)
        val alphaHeading = 1.0 - exp(-dt / HEADING_TAU_MS)
        val pose = RiderPose(
            point = Geo.lerp(prev.point, target.point, alphaPoint),
            headingDeg = Geo.normalize360(
                prev.headingDeg + Geo.deltaDeg(prev.headingDeg, target.headingDeg) * alphaHeading,
            ),
            speedMps = target.speedMps,
        )
        shown = pose
        shownAtMs = nowMs
        return pose
    }

    /** Drops all fixes — screen teardown. */
    fun reset() {
        // Timestamps are left alone because the next fix and the first pose after it set them
        // before they are read.
        fixPoint = null
        bearingDeg = null
        route = null
        progressM = null
        shown = null
        speedMps = 0.0
    }

    // The arrow's current target: where the newest fix plus dead reckoning says the
    // rider is now, heading along the matched route when there is one.
    private fun target(nowMs: Long): RiderPose? {
        val anchor = fixPoint ?: return null
        // At 10 m/s with a 3 s old fix, the age is capped at 2000 ms, so the arrow is 20 m ahead.
        // A negative age gives 0.
        val ahead = speedMps * (nowMs - fixAtMs).coerceIn(0L, MAX_PREDICT_MS) / 1000.0
        val snapRoute = route
        val anchorProgress = progressM
        return if (snapRoute != null && anchorProgress != null) {
            // Prediction never runs past either end of the route.
            val current = (anchorProgress + ahead).coerceIn(0.0, snapRoute.lengthM)
            val point = snapRoute.pointAt(current)
            // Near a route end, the sample window is cut on that side, so the tangent comes from a
            // shorter span.
            val from = snapRoute.pointAt((current - HEADING_SAMPLE_M / 2).coerceAtLeast(0.0))
            val to = snapRoute.pointAt((current + HEADING_SAMPLE_M / 2).coerceAtMost(snapRoute.lengthM))
            // Samples that coincide (e.g. a degenerate route) leave the route
            // tangent undefined; fall back to the last known bearing.
            var heading = if (Geo.distanceM(from, to) > 0.5) {
                Geo.bearingDeg(from, to)
            } else {
                bearingDeg ?: 0.0
            }
            // Standing still keeps the drawn heading instead of the route tangent.
            if (speedMps < MOVING_MPS) {
                // If nothing was drawn yet, the route tangent stays.
                shown?.let { heading = it.headingDeg }
            }
            RiderPose(point, heading, speedMps)
        } else {
            // Off route, the stored course wins, then the drawn heading, then 0.
            val heading = bearingDeg ?: shown?.headingDeg ?: 0.0
            // Without a known course the arrow stays on the fix rather than moving in an assumed
            // direction.
            val position = if (ahead > 0.0 && bearingDeg != null) {
                Geo.destination(anchor, heading, ahead)
            } else {
                anchor
            }
            RiderPose(position, heading, speedMps)
        }
    }

    companion object {
        /** Length of route around the snapped point whose ends set the heading. */
        const val HEADING_SAMPLE_M = 20.0

        /** Dead reckoning ahead of the fix is capped at this age. */
        const val MAX_PREDICT_MS = 2000L

        /** Position blend time constant. */
        const val POSITION_TAU_MS = 300.0

        /** Heading blend time constant — slower than position. */
        const val HEADING_TAU_MS = 600.0

        /** Above this gap the arrow jumps; at or below, it blends. */
        const val SNAP_M = 150.0

        /** Speed at or above which a fix counts as moving. */
        const val MOVING_MPS = 1.5

        /** Stationary jitter radius — non-moving fixes inside it never move the arrow. */
        const val STILL_RADIUS_M = 15.0
    }
}
