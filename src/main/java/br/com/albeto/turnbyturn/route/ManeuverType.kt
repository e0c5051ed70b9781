package br.com.albeto.turnbyturn.route

/** Action type of a maneuver (subset of the OSRM protocol that we use). */
enum class ManeuverType {
    DEPART,
    STRAIGHT,
    SLIGHT_LEFT, LEFT, SHARP_LEFT,
    /**
     * A "uturn" modifier maps to UTURN_RIGHT when driving_side is "left" and to UTURN_LEFT
     * otherwise.
     */
    UTURN_LEFT,
    SLIGHT_RIGHT, RIGHT, SHARP_RIGHT,
    UTURN_RIGHT,
    KEEP_LEFT, KEEP_RIGHT,
    MERGE_LEFT, MERGE_RIGHT,
    ROUNDABOUT, EXIT_ROUNDABOUT,
    WAYPOINT,      // intermediate stop
    ARRIVE;        // final destination
}
