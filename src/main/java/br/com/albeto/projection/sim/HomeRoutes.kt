/*
 * Holds two hard-coded simulated routes as lists of RoutePoint, built from flat latitude/longitude
 * runs in which each run shares one speed limit. ALIASES maps spec names to route keys, and byName
 * returns the matching list. FANZERES_ALIADOS joins point runs with a roundabout arc from
 * RouteShapes. VCI_RADARS is built the same way and then passed through RouteShapes.densify with
 * MAX_LEG_M. Both lists are computed on first access and reused afterwards.
 */
package br.com.albeto.projection.sim

import br.com.albeto.sim.RoutePoint
import br.com.albeto.sim.RouteShapes

/** Built-in simulated rides, looked up by name. */
object HomeRoutes {
    const val FANZERES = "fanzeres"
    const val VCI = "vci"

    /**
     * Leg limit in metres, applied only to VCI_RADARS through densify; FANZERES_ALIADOS keeps its
     * points as listed.
     */
    const val MAX_LEG_M = 300.0

    /**
     * Both "builtin" and "fanzeres" resolve to FANZERES, so two spec names select the same route.
     */
    val ALIASES: Map<String, String> = mapOf("builtin" to FANZERES, FANZERES to FANZERES, VCI to VCI)

    /**
     * Any name other than VCI, including an unknown one such as "foo", falls through to
     * FANZERES_ALIADOS; an empty list is never returned.
     */
    fun byName(name: String): List<RoutePoint> = if (name == VCI) VCI_RADARS else FANZERES_ALIADOS

    /**
     * Built on first access by the lazy delegate; later reads return that same list.
     */
    val FANZERES_ALIADOS: List<RoutePoint> by lazy {
        ArrayList<RoutePoint>().apply {
            addFanzeresPoints(this, 50.0, 41.168, -8.5275, 41.1688, -8.53, 41.1697, -8.5326, 41.1705, -8.5352, 41.1712, -8.538, 41.1716, -8.541, 41.1722, -8.544, 41.1735, -8.5468, 41.1748, -8.5495, 41.176, -8.5522, 41.177, -8.555, 41.1776, -8.5578, 41.1782, -8.561, 41.1786, -8.564)
            addFanzeresPoints(this, 60.0, 41.1792, -8.567, 41.18, -8.5705, 41.1806, -8.574, 41.181, -8.5775, 41.1812, -8.581, 41.1813, -8.5845, 41.1812, -8.588, 41.181, -8.5915, 41.1806, -8.595, 41.1802, -8.5978)
            addFanzeresPoints(this, 45.0, 41.1795, -8.599, 41.1785, -8.5995)
            addFanzeresPoints(this, 80.0, 41.177, -8.599, 41.1752, -8.5978, 41.1735, -8.596, 41.1718, -8.594, 41.17, -8.592, 41.1682, -8.59, 41.1665, -8.5878, 41.165, -8.5858, 41.1638, -8.584)
            addFanzeresPoints(this, 45.0, 41.1628, -8.5848, 41.1622, -8.5862)
            // Inserts the arc points from RouteShapes.roundabout between the straight runs, so
            // list order keeps following the ride.
            addAll(RouteShapes.roundabout(41.1612, -8.5885, 30.0, 45.0, 225.0, 45.0))
            addFanzeresPoints(this, 50.0, 41.159, -8.5915, 41.1572, -8.5932, 41.1555, -8.5948, 41.1538, -8.5962, 41.1522, -8.5975, 41.1507, -8.5986, 41.1495, -8.5995)
            addFanzeresPoints(this, 40.0, 41.1492, -8.602, 41.149, -8.6045, 41.1488, -8.607, 41.1486, -8.609, 41.1482, -8.6105, 41.1478, -8.6113)
        }
    }

    // Adds consecutive (lat, lon) pairs, all with the same speed limit.
    private fun addFanzeresPoints(list: MutableList<RoutePoint>, limit: Double?, vararg ds: Double) {
        // Reads ds two values at a time, so it needs an even count: four values give two points,
        // both carrying the same limit.
        var i = 0
        while (i < ds.size) { list.add(RoutePoint(ds[i], ds[i + 1], limit)); i += 2 }
    }

    val VCI_RADARS: List<RoutePoint> by lazy {
        val ring = mutableListOf<RoutePoint>()
        addVciPoints(ring, 50.0, 41.13, -8.533, 41.1308, -8.538, 41.1318, -8.543, 41.133, -8.548, 41.1345, -8.553, 41.136, -8.558, 41.1375, -8.563, 41.1392, -8.568, 41.141, -8.5725, 41.1428, -8.5765, 41.1445, -8.5798)
        addVciPoints(ring, 45.0, 41.1458, -8.5822, 41.147, -8.5836)
        addVciPoints(ring, 80.0, 41.149, -8.5838, 41.1515, -8.5832, 41.154, -8.5824, 41.1565, -8.5819, 41.159, -8.5818, 41.1612, -8.5826, 41.1638, -8.584, 41.165, -8.5858, 41.1665, -8.5878, 41.1682, -8.59, 41.17, -8.592, 41.1718, -8.594, 41.1735, -8.596, 41.1752, -8.5978)
        addVciPoints(ring, 70.0, 41.1765, -8.599, 41.1774, -8.601, 41.1778, -8.6035)
        addVciPoints(ring, 80.0, 41.1779, -8.606, 41.1776, -8.609, 41.177, -8.612, 41.1762, -8.615, 41.1752, -8.618, 41.174, -8.621, 41.1727, -8.624, 41.1714, -8.6268, 41.17, -8.6295, 41.1686, -8.6322, 41.167, -8.6348, 41.1652, -8.6372, 41.1632, -8.6392, 41.161, -8.6405, 41.1587, -8.6412, 41.1563, -8.6411)
        addVciPoints(ring, 70.0, 41.1545, -8.6407)
        addVciPoints(ring, 45.0, 41.153, -8.6398, 41.1524, -8.638)
        addVciPoints(ring, 50.0, 41.153, -8.6355, 41.154, -8.6332, 41.1551, -8.6312, 41.1561, -8.6296)
        ring.addAll(RouteShapes.roundabout(41.158, -8.629, 70.0, 270.0, 345.0, 25.0))
        addVciPoints(ring, 50.0, 41.1575, -8.6262, 41.1567, -8.6235, 41.1559, -8.6208, 41.155, -8.6182, 41.154, -8.616)
        addVciPoints(ring, 40.0, 41.1528, -8.6145, 41.1515, -8.6135, 41.1502, -8.6126, 41.149, -8.6118, 41.1478, -8.6113)
        // The lazy value is the densified list, not ring itself, so every leg respects MAX_LEG_M.
        return@lazy RouteShapes.densify(ring, MAX_LEG_M)
    }

    /**
     * Uses the same pairing rule as addFanzeresPoints and fills the VCI ring.
     */
    private fun addVciPoints(list: MutableList<RoutePoint>, limit: Double?, vararg ds: Double) {
        var i = 0
        while (i < ds.size) { list.add(RoutePoint(ds[i], ds[i + 1], limit)); i += 2 }
    }
}
