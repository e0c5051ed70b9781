package br.com.albeto.dashmap

import br.com.albeto.turnbyturn.route.Geo
import kotlin.math.absoluteValue

/**
 * Decides, once per display frame, whether a new tile should be requested.
 * All timestamps are caller supplied and every timeout and backoff is bounded.
 */
class MapTilePolicy(private val geometry: MapFrameGeometry) {
    private var pending = false
    private var failures = 0
    private var requestedAtMs = NEVER
    private var answeredAtMs = NEVER

    /** Decide what tile, if any, should be requested this frame. */
    fun next(
        nowMs: Long,
        pose: RiderPose,
        metersPerPixel: Double,
        night: Boolean,
        current: MapTile?,
    ): TileRequest? {
        // An unanswered request times out after 20 s as a failure, so its backoff starts from the
        // timeout.
        if (pending) {
            if (nowMs - requestedAtMs < REQUEST_TIMEOUT_MS) return null
            failed(nowMs)
        }
        val reason = reason(pose, metersPerPixel, night, current) ?: return null
        // Backoff after failures replaces the normal gap. Before any answer there is no gap, which
        // also keeps nowMs - NEVER from overflowing.
        if (failures > 0) {
            if (nowMs - answeredAtMs < retryDelayMs(failures)) return null
        } else if (answeredAtMs != NEVER) {
            val gap = if (reason == TileReason.HEADING) HEADING_GAP_MS else MIN_GAP_MS
            if (nowMs - answeredAtMs < gap) return null
        }
        // Below 1.5 m/s the tile centers on the rider. Otherwise it leads by LEAD * margin, e.g.
        // 0.6 * 100 px * 2.6 m/px = 156 m.
        val aheadM = if (pose.speedMps >= 1.5) {
            LEAD * geometry.marginPx * metersPerPixel
        } else {
            0.0
        }
        val center =
            if (aheadM > 0) Geo.destination(pose.point, pose.headingDeg, aheadM) else pose.point
        return TileRequest(
            centerLat = center.lat,
            centerLon = center.lon,
            headingDeg = pose.headingDeg,
            metersPerPixel = metersPerPixel,
            sidePx = geometry.tileSidePx,
            night = night,
            reason = reason,
        )
    }

    private fun reason(
        pose: RiderPose,
        metersPerPixel: Double,
        night: Boolean,
        current: MapTile?,
    ): TileReason? {
        // Order matters: the first match names the reason, so HEADING and its longer gap apply
        // only when nothing else changed.
        if (current == null) return TileReason.FIRST
        val p = current.projection.pixel(pose.point)
        val lookAheadPx = pose.speedMps * LOAD_AHEAD_S * current.projection.pixelsPerMeter
        if (current.marginAround(p.x, p.y) < geometry.coverPx + lookAheadPx + EDGE_SLACK_PX) {
            return TileReason.EDGE
        }
        if (current.metersPerPixel != metersPerPixel) return TileReason.ZOOM
        if (current.night != night) return TileReason.THEME
        if (Geo.deltaDeg(current.projection.headingDeg, pose.headingDeg).absoluteValue
            > MAX_TILT_DEG
        ) {
            return TileReason.HEADING
        }
        return null
    }

    /**
     * next itself marks nothing pending; until this is called, later frames can return more
     * requests.
     */
    fun requested(nowMs: Long) {
        pending = true
        requestedAtMs = nowMs
    }

    fun loaded(nowMs: Long) {
        pending = false
        failures = 0
        answeredAtMs = nowMs
    }

    fun failed(nowMs: Long) {
        pending = false
        failures++
        answeredAtMs = nowMs
    }

    fun reset() {
        pending = false
        failures = 0
        requestedAtMs = NEVER
        answeredAtMs = NEVER
    }

    val isPending: Boolean get() = pending

    companion object {
        /** Extra pixels of margin kept beyond the cover before an edge request. */
        const val EDGE_SLACK_PX = 8.0

        /** The tile center is moved this fraction of the margin ahead of the rider. */
        const val LEAD = 0.6
        const val REQUEST_TIMEOUT_MS = 20_000L
        const val MIN_GAP_MS = 1_500L

        /** Heading drift, in degrees, beyond which a new tile is requested. */
        const val MAX_TILT_DEG = 35.0

        /** Request a new tile for an edge crossing within this many seconds of travel. */
        const val LOAD_AHEAD_S = 3.0

        /** Minimum gap between heading-driven requests. */
        const val HEADING_GAP_MS = 4_000L
        private const val NEVER = Long.MIN_VALUE

        private val RETRY_MS = longArrayOf(2_000, 5_000, 15_000, 30_000)

        /**
         * Failures 1, 2 and 3 wait 2, 5 and 15 s; 4 or more wait 30 s.
         */
        fun retryDelayMs(failures: Int): Long {
            val i = (failures - 1).coerceIn(0, RETRY_MS.lastIndex)
            return RETRY_MS[i]
        }
    }
}
