package br.com.albeto.dashmap

/**
 * Everything this feature writes on the line, in one place.
 */
internal object DashMapLog {

    /** Guidance on the dash has started. */
    const val STARTED = "[NAV] dash map: guidance started"

    /** The capability going away for whatever reason. */
    const val STOPPED = "[NAV] dash map: guidance stopped"

    /** No map picture: the route is drawn on plain ground. */
    const val NO_MAP_PICTURE = "[NAV] dash map: no map picture (drawing the route on plain ground)"

    /** The rider chose another dash picture; this one steps out of it. */
    const val REPLACED = "[NAV] dash map: guidance stopped — the rider asked for another dash picture"

    /** Arrived: the dash goes back to the instruments. */
    const val ARRIVED = "[NAV] dash map: arrived — back to the instruments"

    /** A route is being asked for. */
    const val ROUTE_ASKED = "[NAV] dash map: asking for a route"

    /** No route came; another try follows by itself. */
    const val ROUTE_FAILED = "[NAV] dash map: no route — trying again by itself"

    /** Off the route: a new one is asked for. */
    const val REROUTE_ASKED = "[NAV] dash map: off the route — asking for a new one"

    /** A route came to the line. Its size, not what was in it. */
    fun routeLoaded(lengthM: Int, maneuvers: Int): String =
        "[NAV] dash map: route received (${lengthM / 1000} km, $maneuvers manoeuvres)"

    /**
     * A map picture loaded: its number, its size, how long it took and why it
     * was asked for.
     */
    fun tileLoaded(reason: TileReason, sidePx: Int, tookMs: Long, count: Int): String =
        "[NAV] dash map: map picture #$count ${sidePx}x${sidePx} in $tookMs ms (${reason.name.lowercase()})"
}
