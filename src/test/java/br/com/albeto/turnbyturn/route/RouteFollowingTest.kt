/*
 * Builds a two-step route, 1 km north then 500 m east, from synthetic geometry. It checks how
 * GeometryClassifier turns steps into maneuvers, and how RouteFollower updates progress, off-route
 * state and arrival as fixes come in. Fixes are placed with Geo.destination offsets from the
 * start, so each expected progress value equals metres along the route.
 */
package br.com.albeto.turnbyturn.route

import br.com.albeto.turnbyturn.render.TurnScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteFollowingTest {
    private val start = GeoPoint(-23.55, -46.63)
    /**
     * The junction where the north leg ends. It is the last vertex of step one and the first
     * vertex of step two.
     */
    private val corner = Geo.destination(start, 0.0, 1000.0)

    /** 1 km north, then 500 m east, in 100 m vertices. */
    private val steps = listOf(
        GeometryStep((0..10).map { Geo.destination(start, 0.0, it * 100.0) }, "Siga para o norte", "Rua A"),
        GeometryStep((0..5).map { Geo.destination(corner, 90.0, it * 100.0) }, "Vire à direita na Rua B", "Rua B"),
    )

    private fun north(m: Double, eastM: Double = 0.0) = Geo.destination(Geo.destination(start, 0.0, m), 90.0, eastM)
    private fun fix(p: GeoPoint, t: Long, acc: Double = 5.0) = GpsFix(p.lat, p.lon, t, 10.0, 0.0, acc)

    @Test
    fun stepsAreClassifiedByTheirGeometryAndWords() {
        val route = GeometryClassifier.routeFromSteps(steps)
        // 11 + 6 vertices, with the shared corner counted once, give 16 points. The maneuvers fall
        // at indices 0, 10 and 15.
        assertEquals(16, route.points.size)
        assertEquals(listOf(ManeuverType.DEPART, ManeuverType.RIGHT, ManeuverType.ARRIVE), route.maneuvers.map { it.type })
        assertEquals(listOf(0, 10, 15), route.maneuvers.map { it.pointIndex })
        assertEquals(90.0, route.maneuvers[1].turnAngleDeg!!, 1.0)
        assertEquals(1500.0, route.lengthM, 1.0)

        assertEquals(ManeuverType.STRAIGHT, GeometryClassifier.classifyAngle(14.9))
        // The boundary between straight and slight is exactly 15°, and 15° itself counts as
        // slight.
        assertEquals(ManeuverType.SLIGHT_RIGHT, GeometryClassifier.classifyAngle(15.0))
        assertEquals(ManeuverType.SHARP_LEFT, GeometryClassifier.classifyAngle(-130.0))
        assertEquals(ManeuverType.UTURN_LEFT, GeometryClassifier.classifyAngle(180.0))
        // A 180° turn becomes a U-turn to the left under right-hand traffic and to the right
        // otherwise.
        assertEquals(ManeuverType.UTURN_RIGHT, GeometryClassifier.classifyAngle(180.0, rightHandTraffic = false))

        assertEquals(2, GeometryClassifier.roundaboutExit("Na rotatória, pegue a 2ª saída"))
        assertEquals(3, GeometryClassifier.roundaboutExit("At the roundabout, take the third exit"))
        // An instruction that mentions a roundabout without an exit number gives 0. One with no
        // roundabout at all gives null.
        assertEquals(0, GeometryClassifier.roundaboutExit("Entre na rotatória"))
        assertNull(GeometryClassifier.roundaboutExit("Vire à direita"))
        val withRing = GeometryClassifier.routeFromSteps(listOf(steps[0], steps[1].copy(instruction = "Na rotatória, pegue a 1ª saída")))
        assertEquals(ManeuverType.ROUNDABOUT, withRing.maneuvers[1].type)
        assertEquals(1, withRing.maneuvers[1].roundaboutExit)
    }

    @Test
    fun followerTracksProgressGoesOffRouteAndComesBack() {
        val follower = RouteFollower(GeometryClassifier.routeFromSteps(steps))
        val on = follower.update(fix(north(300.0), 0))
        assertEquals(300.0, on.progressM, 1.0)
        assertEquals(ManeuverType.RIGHT, on.nextManeuver!!.type)
        // 700 m is the corner at 1000 m minus 300 m of progress.
        assertEquals(TurnScreen(ManeuverType.RIGHT, "700 m", "Rua B", on.nextManeuver!!.turnAngleDeg, null), TurnScreen.from(on))

        // A fix too imprecise to use changes nothing.
        val vague = follower.update(fix(north(900.0), 500, acc = 150.0))
        assertTrue(vague.fixIgnored)
        assertEquals(300.0, vague.progressM, 1.0)

        // 200 m beside the road: off route only after 3 far fixes spanning 4 s.
        assertFalse(follower.update(fix(north(350.0, 200.0), 1_000)).offRoute)
        assertFalse(follower.update(fix(north(400.0, 200.0), 3_000)).offRoute)
        // Far fixes at 1, 3 and 5 s span 4 s, and only the third flags off route. Progress stays
        // at the last on-route value of 300 m.
        val off = follower.update(fix(north(450.0, 200.0), 5_000))
        assertTrue(off.offRoute)
        assertEquals(OffRouteReason.TOO_FAR, off.offRouteReason)
        assertEquals(300.0, off.progressM, 1.0)

        // Two fixes back on the road end it, and progress jumps to where the rider is.
        assertTrue(follower.update(fix(north(600.0), 6_000)).offRoute)
        val back = follower.update(fix(north(620.0), 7_000))
        assertFalse(back.offRoute)
        assertEquals(620.0, back.progressM, 1.0)

        // Past the turn (within the 600 m look-ahead), then at the end.
        assertEquals(1100.0, follower.update(fix(Geo.destination(corner, 90.0, 100.0), 8_000)).progressM, 1.0)
        val end = Geo.destination(corner, 90.0, 490.0)
        // A fix 10 m short of the 1500 m end counts as arrived, and the distance to the ARRIVE
        // maneuver reads 0.
        val arrived = follower.update(GpsFix(end.lat, end.lon, 60_000, 3.0, 90.0, 5.0))
        assertTrue(arrived.arrived)
        assertEquals(ManeuverType.ARRIVE, arrived.nextManeuver!!.type)
        assertEquals(0.0, arrived.distanceToNextM, 0.0)
    }
}
