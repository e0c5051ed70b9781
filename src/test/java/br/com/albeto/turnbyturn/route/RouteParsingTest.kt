/*
 * Feeds hand-written OSRM and Valhalla JSON answers to their parsers. It compares each Route's
 * points and a per-maneuver summary of index, type, street, roundabout exit and turn angle.
 * Geometries are built with EncodedPolyline.encode, so the parsers' decoding is checked against
 * the encoder. The last tests cover error messages and the polyline codec on its own.
 */
package br.com.albeto.turnbyturn.route

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteParsingTest {
    private val a = GeoPoint(-23.55, -46.63)
    private val b = GeoPoint(-23.549, -46.63)
    private val c = GeoPoint(-23.549, -46.628)
    private val d = GeoPoint(-23.549, -46.626)
    private val e = GeoPoint(-23.548, -46.626)

    /**
     * Precision 5 is used for the OSRM steps and precision 6 for the Valhalla shapes. decode must
     * be given the same precision to round-trip.
     */
    private fun enc(vararg p: GeoPoint, precision: Int = 5) = EncodedPolyline.encode(p.toList(), precision)

    private fun summary(route: Route) = route.maneuvers.map {
        listOf(it.pointIndex, it.type, it.street, it.roundaboutExit, it.turnAngleDeg)
    }

    @Test
    fun osrmStepsBecomeOneRouteWithManeuversAtTheirJunctions() {
        val json = """{"code":"Ok","routes":[{"legs":[{"steps":[
          {"geometry":"${enc(a, b)}","name":"Rua A","maneuver":{"type":"depart","bearing_after":0}},
          {"geometry":"${enc(b, c)}","name":"","ref":"SP-55",
           "maneuver":{"type":"turn","modifier":"right","bearing_before":0,"bearing_after":90}},
          {"geometry":{"type":"LineString","coordinates":[[${c.lon},${c.lat}],[${d.lon},${d.lat}]]},"name":"Av B",
           "maneuver":{"type":"roundabout","modifier":"straight","exit":2,"bearing_before":90,"bearing_after":95}},
          {"geometry":"${enc(d, d)}","name":"Av B","maneuver":{"type":"arrive","bearing_before":95}}]}]}]}"""
        // The third step's geometry is a GeoJSON LineString with longitude before latitude, not a
        // polyline. The parser accepts both forms in one answer.
        val route = OsrmParser.parse(json)
        // Each step starts where the previous one ended, so b and c appear once. The arrive step's
        // d-to-d geometry adds no point.
        assertEquals(listOf(a, b, c, d), route.points)
        // The street falls back to ref when name is empty. The angle is bearing_after −
        // bearing_before: 90 − 0 = 90 at the turn, 95 − 90 = 5 at the roundabout.
        assertEquals(listOf(
            listOf(0, ManeuverType.DEPART, "Rua A", null, null),
            listOf(1, ManeuverType.RIGHT, "SP-55", null, 90.0),
            listOf(2, ManeuverType.ROUNDABOUT, "Av B", 2, 5.0),
            listOf(3, ManeuverType.ARRIVE, "Av B", null, null),
        ), summary(route))
    }

    @Test
    fun valhallaLegsAreSplicedAndIndicesOffset() {
        val json = """{"trip":{"legs":[
          {"shape":"${enc(a, b, c, precision = 6)}","maneuvers":[
            {"type":1,"begin_shape_index":0},
            {"type":10,"begin_shape_index":1,"street_names":["Rua X"]},
            {"type":4,"begin_shape_index":2}]},
          {"shape":"${enc(c, d, e, precision = 6)}","maneuvers":[
            {"type":1,"begin_shape_index":0},
            {"type":26,"begin_shape_index":1,"begin_street_names":["Rotatória"],"roundabout_exit_count":3,
             "instruction":"Entre na rotatória"},
            {"type":99,"begin_shape_index":1},
            {"type":4,"begin_shape_index":2}]}]}}"""
        val route = ValhallaParser.parse(json)
        // The two legs have three points each and share c, so the spliced route has 5 points. The
        // second leg's begin_shape_index values are offset by 2.
        assertEquals(5, route.points.size)
        // The second leg's opening type-1 maneuver becomes a WAYPOINT at the splice point. The
        // type-99 entry produces no maneuver.
        assertEquals(listOf(
            listOf(0, ManeuverType.DEPART, "", null, null),
            listOf(1, ManeuverType.RIGHT, "Rua X", null, null),
            listOf(2, ManeuverType.WAYPOINT, "", null, null),
            listOf(3, ManeuverType.ROUNDABOUT, "Rotatória", 3, null),
            listOf(4, ManeuverType.ARRIVE, "", null, null),
        ), summary(route))
        assertEquals("Entre na rotatória", route.maneuvers[3].instruction)
    }

    @Test
    fun badAnswersAreRouteParseExceptions() {
        // Truncated JSON, trailing text after the object, and a non-Ok code all come out as
        // RouteParseException.
        assertThrows(RouteParseException::class.java) { OsrmParser.parse("{\"code\":\"Ok\",") }
        assertThrows(RouteParseException::class.java) { OsrmParser.parse("{} trailing") }
        val noRoute = assertThrows(RouteParseException::class.java) {
            OsrmParser.parse("""{"code":"NoRoute","message":"Impossible route"}""")
        }
        assertTrue(noRoute.message!!.contains("NoRoute: Impossible route"))
        val error = assertThrows(RouteParseException::class.java) { ValhallaParser.parse("""{"error":"No path"}""") }
        assertEquals("no trip: No path", error.message)
    }

    @Test
    fun polylineDecodesTheReferenceExampleAndRoundTrips() {
        // The encoded polyline algorithm's published example.
        val points = EncodedPolyline.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(GeoPoint(38.5, -120.2), GeoPoint(40.7, -120.95), GeoPoint(43.252, -126.453)), points)
        assertEquals(listOf(a, e), EncodedPolyline.decode(enc(a, e, precision = 6), 6))
        // A truncated encoding throws IllegalArgumentException rather than the parsers'
        // RouteParseException.
        assertThrows(IllegalArgumentException::class.java) { EncodedPolyline.decode("_p~iF") }
    }
}
