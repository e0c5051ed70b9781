package br.com.albeto.dashmap

import br.com.albeto.night.TimeZoneSource
import br.com.albeto.turnbyturn.route.Geo
import br.com.albeto.turnbyturn.route.GeoPoint
import br.com.albeto.turnbyturn.route.GeometryStep
import br.com.albeto.turnbyturn.route.ManeuverType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapGuidanceTest {
    private val start = GeoPoint(-23.55, -46.63)
    private val corner = Geo.destination(start, 0.0, 1000.0)
    private val end = Geo.destination(corner, 90.0, 500.0)
    private val steps = listOf(
        GeometryStep((0..10).map { Geo.destination(start, 0.0, it * 100.0) }, "Siga pela Rua A", "Rua A"),
        GeometryStep((0..5).map { Geo.destination(corner, 90.0, it * 100.0) }, "Vire à direita na Rua B", "Rua B"),
    )

    private fun at(m: Double, t: Long) = Geo.destination(start, 0.0, m).let { DashMapFactory.fix(it.lat, it.lon, t, 10.0, 0.0, 5.0) }

    /** Pixels of [color] inside the rectangle. */
    private fun IntArray.count(color: Int, x0: Int, y0: Int, x1: Int, y1: Int) =
        (y0 until y1).sumOf { y -> (x0 until x1).count { x -> this[y * 800 + x] == (color or 0xFF000000.toInt()) } }

    @Test
    fun guidanceDrawsRouteTurnBannerAndArrivalStrip() {
        assertNull(DashMapFactory.guidance(159, 480, TimeZoneSource.UTC))
        val guidance = DashMapFactory.guidance(800, 480, TimeZoneSource.fixed(-3))!!
        assertTrue(guidance.begin(end.lat, end.lon))
        guidance.fix(0, at(0.0, 0))
        assertEquals(GuidanceStatus.ROUTING, guidance.status(0))
        val request = guidance.routeRequest(0)!!
        assertEquals(start.lat, request.fromLat, 1e-9)
        assertTrue(guidance.routeLoaded(500, steps, 300.0))
        assertEquals(3, guidance.routeManeuvers)

        for (t in 1..3) guidance.fix(t * 1000L, at(t * 100.0, t * 1000L))
        val scene = guidance.scene(3000, 0)
        assertEquals(GuidanceStatus.GUIDING, scene.status)
        assertEquals(ManeuverType.RIGHT, scene.turn!!.type)
        assertEquals("700 m", scene.turn!!.distanceText)
        assertEquals("Rua B", scene.turn!!.streetText)
        // 300 s for 1500 m with 1200 m left: 240 s, arriving at 00:04 UTC, 21:04 at UTC-3.
        assertEquals(listOf("21:04", "4 min", "1,2 km"), listOf(scene.arrival, scene.duration, scene.remaining))
        assertTrue(scene.routeFromM in 295..300) // 5 m steps
        assertEquals(GuidanceProgress(GuidanceStatus.GUIDING, 1200, 240, "21:04"), guidance.progress(3000, 0))

        val frame = guidance.render(scene)
        assertEquals(800 * 480, frame.size)
        val day = MapPalette.DAY
        val pad = 10 // 8 units at 480 / 386
        // Turn banner top-left: card, accent arrow, white distance.
        assertTrue(frame.count(day.card, pad, pad, 200, pad + 124) > 2000)
        assertTrue(frame.count(day.accent, pad, pad, pad + 124, pad + 124) > 1000)
        assertTrue(frame.count(day.text, pad + 124, pad, 400, pad + 124) > 200)
        // Arrival strip bottom-left, with its texts.
        assertTrue(frame.count(day.card, pad, 480 - pad - 57, 300, 480 - pad) > 3000)
        assertTrue(frame.count(day.text, pad, 480 - pad - 57, 300, 480 - pad) > 100)
        // The route runs up from the rider, and the map has no tile yet: plain ground.
        assertTrue(frame.count(day.route, 380, 60, 420, 300) > 1000)
        assertEquals(day.ground or 0xFF000000.toInt(), frame[470 * 800 + 790])

        // Far off the road for 4 s: the banner gives way to the status card.
        for (t in 4..8) guidance.fix(t * 1000L, at(300.0, t * 1000L).copy(lon = start.lon + 0.01))
        assertEquals(GuidanceStatus.OFF_ROUTE, guidance.status(8000))
        val off = guidance.scene(8000, 0)
        assertEquals("", off.arrival)
        assertTrue(guidance.render(off).count(day.accent, pad, pad, pad + 124, pad + 124) < 50)
        // A new route is asked for, but no sooner than 8 s after the last one came.
        assertNull(guidance.routeRequest(8000))
        assertEquals(start.lon + 0.01, guidance.routeRequest(8500)!!.fromLon, 1e-9)
    }
}
