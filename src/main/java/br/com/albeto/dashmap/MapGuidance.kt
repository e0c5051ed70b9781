package br.com.albeto.dashmap

import br.com.albeto.common.GeoCoords
import br.com.albeto.night.TimeZoneSource
import br.com.albeto.turnbyturn.render.DistanceText
import br.com.albeto.turnbyturn.render.TurnScreen
import br.com.albeto.turnbyturn.route.FollowerState
import br.com.albeto.turnbyturn.route.Geo
import br.com.albeto.turnbyturn.route.GeoPoint
import br.com.albeto.turnbyturn.route.GeometryClassifier
import br.com.albeto.turnbyturn.route.GeometryStep
import br.com.albeto.turnbyturn.route.GpsFix
import br.com.albeto.turnbyturn.route.Route
import br.com.albeto.turnbyturn.route.RouteFollower

import kotlin.math.roundToInt

/**
 * MAP guidance state: the destination, the route follower, the rider pose, the
 * framing, the zoom scale, the tile and reroute policies, and the named status
 * cases.
 *
 * ## Two caches
 *
 * - [tile]  the last **decoded** map frame, carrying its own projection, so
 *   drawing it needs no recomputed bounds.
 * - [bare]  the **background projection** — the same screen↔geo math
 *   ([MapProjection]) without a tile. It is rebuilt only when the scale
 *   actually changes.
 *
 * Both caches stamp their [MapView] id, so a new tile or a zoom change each
 * cost one rebuild, not one per frame.
 *
 * Single-owner. Not thread-safe.
 */
class MapGuidance(
    /** The map widget's geometry. */
    val geometry: MapFrameGeometry,
    private val zone: TimeZoneSource,
) {

    private val renderer = MapFrameRenderer(geometry)
    private val motion = RiderMotion()
    private val zoom = MapZoom()
    private val tiles = MapTilePolicy(geometry)
    private val reroute = ReroutePolicy()

    /** Non-null ⇒ navigating. Starting navigation always begins a fresh route. */
    private var destination: GeoPoint? = null

    private var follower: RouteFollower? = null
    private var followed: FollowerState? = null

    private var routeId: Int = 0

    /** The loaded route's own duration in seconds; 0 when unknown. */
    private var routeSeconds: Double = 0.0

    private var tile: MapTile? = null
    private var bare: MapProjection? = null
    /**
     * The view's surfaceId uses this only when there is no tile, so each rebuild of the bare
     * projection yields a new view id.
     */
    private var bareId: Int = 0 // counts down: each rebuilt bare projection gets a fresh id
    private var bareScale: Double = 0.0

    /** The pose used to render, published by [scene]. */
    private var pose: RiderPose? = null

    /** When the rider arrived. */
    private var arrivedAtMs: Long? = null

    private var seed: GeoPoint? = null
    private var leanDeg: Int? = null
    private var night: Boolean = false

    val isActive: Boolean get() = destination != null

    /** Start navigating. Starting a *new* trip always replans — never resume a stale one. */
    fun begin(lat: Double, lon: Double): Boolean {
        if (!GeoCoords.isValid(lat, lon)) return false
        clearGuidance()
        destination = GeoPoint(lat, lon)
        return true
    }

    fun end() {
        clearGuidance()
        destination = null
        // Navigation is over: drop the map and the rider's motion too.
        tile = null
        bare = null
        pose = null
        seed = null
        motion.reset()
        zoom.reset()
        tiles.reset()
    }

    /**
     * Drop everything *about* the current route — the follower, its progress,
     * the arrival — but keep the rider's own [motion] and the map [tile], so the
     * map the rider is looking at does not jump.
     *
     * This decides nothing. It only clears, so every reason to start over
     * funnels here rather than each one forgetting to clear something else.
     */
    private fun clearGuidance() {
        follower = null
        followed = null
        routeSeconds = 0.0
        arrivedAtMs = null
        reroute.reset()
    }

    /** The flat start at trip start — a center to draw, not progress. */
    fun seed(lat: Double, lon: Double) {
        if (GeoCoords.isValid(lat, lon)) seed = GeoPoint(lat, lon)
    }

    /**
     * Offer a GPS fix. Without a route it only moves the rider; with one it
     * also advances the follower.
     */
    fun fix(nowMs: Long, fix: GpsFix) {
        if (!GeoCoords.isValid(fix.lat, fix.lon)) return
        val active = follower
        if (active == null) {
            motion.fix(nowMs, fix, null, null, false)
            return
        }
        val state = active.update(fix)
        // Ignored ⇒ the follower's last good state is still the truth; a bad fix
        // changes nothing.
        if (state.fixIgnored) return
        followed = state
        // Both conditions must hold to pin the puck to the route: the follower must not report
        // off-route, and the cross-track distance must be at most PIN_TO_ROUTE_M.
        val onRoute = !state.offRoute && state.crossTrackM <= PIN_TO_ROUTE_M
        motion.fix(nowMs, fix, active.route, state.progressM, onRoute)
        // Only the first arrival is stamped, so later arrived fixes do not push the hold further
        // out.
        if (state.arrived && arrivedAtMs == null) arrivedAtMs = nowMs
    }

    /** The lean readout. */
    fun lean(deg: Float) {
        // The NaN check must come first, because roundToInt throws on NaN. Infinite or huge
        // readings round to an Int extreme and clamp, so 97.6 gives 98 and then 90.
        leanDeg = if (deg.isNaN()) null else deg.roundToInt().coerceIn(-MAX_LEAN_DEG, MAX_LEAN_DEG)
    }

    fun leanLost() {
        leanDeg = null
    }

    /** Drives the basemap theme. Note: the theme is a day/night split, not a fade. */
    fun night(night: Boolean) {
        this.night = night
    }

    // ------------------------------------------------------------- route policy

    /** A route is overdue. Present ⇒ the caller may request a route. */
    fun routeRequest(nowMs: Long): RouteRequest? {
        val dest = destination ?: return null
        if (arrivedAtMs != null) return null // the trip is over; nothing to guide to
        // A real fix is preferred; the seed is only a fallback origin.
        val from = motion.lastFix ?: seed ?: return null // no "from" ⇒ no route
        val request = reroute.shouldRequest(nowMs, follower != null, followed?.offRoute == true)
        // The request time is stamped only when a request is actually returned.
        if (!request) return null
        reroute.requested(nowMs)
        return RouteRequest(from.lat, from.lon, dest.lat, dest.lon)
    }

    /** A route arrived for the last request. */
    fun routeLoaded(
        nowMs: Long,
        steps: List<GeometryStep>,
        seconds: Double,
    ): Boolean {
        if (!isActive) return false // navigation ended while the request was in flight
        val route = validRoute(steps)
        if (route == null) {
            reroute.failed(nowMs)
            return false
        }
        follower = RouteFollower(route)
        // Progress on the old route means nothing on the new one.
        followed = null
        // A NaN or negative duration becomes 0, which turns off every arrival clock and duration
        // text.
        routeSeconds = if (seconds.isNaN() || seconds < 0) 0.0 else seconds
        // The counter starts at 0 and is bumped before first use, so a loaded route's id is never
        // the 0 that scene reports when there is no route.
        routeId++
        reroute.succeeded(nowMs)
        return true
    }

    fun routeFailed(nowMs: Long) {
        if (isActive) reroute.failed(nowMs)
    }

    /**
     * Build a [Route] from the steps; null when there are too few points, an
     * invalid point, or zero length. Never throws.
     */
    private fun validRoute(steps: List<GeometryStep>): Route? {
        // This counts points across all steps together, so an empty list or a single point yields
        // no route.
        val points = steps.sumOf { it.polyline.size }
        if (points < 2) return null
        // One invalid point anywhere rejects the whole route.
        if (steps.any { step -> step.polyline.any { !GeoCoords.isValid(it.lat, it.lon) } }) {
            return null
        }
        return try {
            // The classifier rejects bad geometry by throwing; treat that as no route.
            GeometryClassifier.routeFromSteps(steps).takeIf { it.lengthM > 0 }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    // --------------------------------------------------------------- tile policy

    /** A window is wanted. Present ⇒ the caller may fetch this tile. */
    fun tileRequest(nowMs: Long): TileRequest? {
        if (!isActive) return null
        // The map is centred on the rider, so without a pose there is nothing
        // to frame.
        val here = pose ?: return null
        val request =
            tiles.next(
                nowMs,
                here,
                zoom.metersPerPixel(here.speedMps),
                night,
                tile,
            ) ?: return null
        // Stamped only when a request is returned, so a null answer does not count as a request.
        tiles.requested(nowMs)
        return request
    }

    fun tileLoaded(
        nowMs: Long,
        tile: MapTile,
    ) {
        // The policy hears of every reply, even one arriving after navigation ended. Only the tile
        // itself is dropped then.
        tiles.loaded(nowMs)
        if (!isActive) return
        this.tile = tile
        // Any later bare projection is then built fresh rather than reused from before this tile.
        bare = null // the new map's corners are the truth now
    }

    fun tileFailed(nowMs: Long) {
        tiles.failed(nowMs)
    }

    // --------------------------------------------------------------------- state

    /** Every named case, precedence-ordered. Total: there is always an answer. */
    fun status(nowMs: Long): GuidanceStatus =
        when {
            !isActive -> GuidanceStatus.IDLE
            arrivedAtMs != null -> GuidanceStatus.ARRIVED
            // No route: there is no position yet, we are *waiting for one*, or
            // the last attempt *failed*. The rider should not see "Searching for
            // GPS" when the actual answer is "the route did not come".
            follower == null ->
                when {
                    // With a seed but no fix, this reads as routing or no-route, not as no GPS.
                    !motion.hasFix && seed == null -> GuidanceStatus.NO_GPS
                    reroute.failuresInARow > 0 -> GuidanceStatus.NO_ROUTE
                    else -> GuidanceStatus.ROUTING
                }
            // Fix age is judged only once a route exists.
            motion.fixAgeMs(nowMs) > GPS_SILENT_MS -> GuidanceStatus.NO_GPS
            followed?.offRoute == true -> GuidanceStatus.OFF_ROUTE
            else -> GuidanceStatus.GUIDING
        }

    /** Guidance ended on its own (arrival held). */
    fun finished(nowMs: Long): Boolean {
        val arrived = arrivedAtMs ?: return false
        // Arrived at 1 000 ms means finished from 21 000 ms on.
        return nowMs - arrived >= ARRIVED_HOLD_MS
    }

    /**
     * Advance the pose **for rendering** and publish an immutable scene.
     */
    fun scene(
        nowMs: Long,
        wallMs: Long,
    ): MapScene {
        val status = status(nowMs)
        // A seed-only pose faces north (heading 0) at speed 0.
        val p = motion.pose(nowMs) ?: seed?.let { RiderPose(it, 0.0, 0.0) }
        // Published so tileRequest frames the same pose that was just rendered.
        pose = p

        // Ambient data is only promised while it can be believed.
        val guiding = status == GuidanceStatus.GUIDING || status == GuidanceStatus.ARRIVED
        val live = followed
        val leg = follower?.route
        val remainingS = if (live != null && leg != null) {
            EtaText.remainingSeconds(routeSeconds, leg.lengthM, live.remainingM)
        } else 0L
        // ARRIVED still shows the turn but not the clock, duration or distance. Those also need a
        // known route duration.
        val showAmbient = guiding && live != null && routeSeconds > 0 && status == GuidanceStatus.GUIDING

        val view = p?.let(::view)
        val routeId = if (leg != null) this.routeId else 0
        // Progress truncates to 5 m steps: 12.7 m reports 10 and 4.9 m reports 0.
        val progressBucket = live?.let { ROUTE_STEP_M * (it.progressM / ROUTE_STEP_M).toInt() } ?: 0
        return MapScene(
            status = status,
            view = view,
            routeId = routeId,
            routeFromM = progressBucket,
            turn = if (guiding && live != null) TurnScreen.from(live) else null,
            arrival = if (showAmbient) EtaText.arrivalClock(wallMs, remainingS, zone) else "",
            duration = if (showAmbient) EtaText.duration(remainingS) else "",
            remaining = if (showAmbient) DistanceText.format(live?.remainingM ?: 0.0) else "",
            leanDeg = leanDeg,
            night = night,
        )
    }

    /** The bare projection, rebuilt only when the scale actually changes. */
    private fun surface(p: RiderPose): MapProjection {
        // A loaded tile always wins; the bare projection serves only before the first tile
        // arrives.
        tile?.let { return it.projection }
        val mpp = zoom.metersPerPixel(p.speedMps)
        val current = bare
        // The bare projection is keyed on scale alone. A moving or turning rider at an unchanged
        // scale keeps this frame, and the puck and bearing move within it instead of the frame
        // being rebuilt.
        if (current != null && bareScale == mpp) return current
        bareId-- // a fresh id for this scale
        bareScale = mpp
        // The rider's position at build time lands on pixel (0, 0). Later poses at this scale are
        // measured from there.
        val projection =
            MapProjection.of(
                centerLat = p.point.lat,
                centerLon = p.point.lon,
                centerX = 0.0,
                centerY = 0.0,
                headingDeg = p.headingDeg,
                metersPerPixel = mpp,
            )
        bare = projection
        return projection
    }

    /** The view identity. Quantized so sub-pixel frames keep one id. */
    private fun view(p: RiderPose): MapView {
        val projection = surface(p)
        val at = projection.pixel(p.point)
        val source = tile
        // Half-pixel rounding turns 10.3 into 10.5 and 10.2 into 10.0.
        return MapView(
            surfaceId = source?.id ?: bareId,
            riderX = half(at.x),
            riderY = half(at.y),
            rotationDeg = half(Geo.deltaDeg(projection.headingDeg, p.headingDeg)),
        )
    }

    /** Half-pixel quantization: enough to see a step round a corner, not sub-pixel creep. */
    private fun half(v: Double): Float = (v * 2.0).roundToInt() / 2f

    // ---------------------------------------------------------------------- draw

    fun render(scene: MapScene): IntArray =
        renderer.render(
            scene = scene,
            tile = tile,
            projection = tile?.projection ?: bare,
            route = follower?.route,
        )

    /** Remaining distance, time and arrival clock of the current route. */
    fun progress(
        nowMs: Long,
        wallMs: Long,
    ): GuidanceProgress {
        val status = status(nowMs)
        val live = followed
        val leg = follower?.route
        // Without a followed route, distance and time are 0 and the clock is empty.
        if (live == null || leg == null) return GuidanceProgress(status, 0, 0, "")
        // A duration is computed even without a route duration, but the clock text below stays
        // empty then.
        val remainingS = EtaText.remainingSeconds(routeSeconds, leg.lengthM, live.remainingM)
        return GuidanceProgress(
            status = status,
            remainingM = live.remainingM.roundToInt(),
            remainingSeconds = remainingS.toInt(),
            arrival = if (routeSeconds > 0) EtaText.arrivalClock(wallMs, remainingS, zone) else "",
        )
    }

    /** The loaded route's length in metres; 0 without a route. */
    val routeLengthM: Int get() = follower?.route?.lengthM?.roundToInt() ?: 0

    /** The loaded route's maneuver count; 0 without a route. */
    val routeManeuvers: Int get() = follower?.route?.maneuvers?.size ?: 0

    companion object {
        /** At or inside this cross-track distance, the rider is drawn on the route. */
        const val PIN_TO_ROUTE_M = 30.0

        /** Fix silence longer than this reads as no GPS. */
        const val GPS_SILENT_MS = 10_000L

        /** Hold "Arrived" this long, then finish. */
        const val ARRIVED_HOLD_MS = 20_000L

        /** Lean readings are clamped to ± this. */
        const val MAX_LEAN_DEG = 90

        /** Route progress is reported in steps of this many metres. */
        private const val ROUTE_STEP_M = 5
    }
}
