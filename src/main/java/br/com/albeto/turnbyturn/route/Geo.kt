/*
 * Provides spherical geometry on latitude/longitude degrees: haversine distance, initial bearing,
 * forward destination, projection onto a short segment, linear interpolation and angle
 * normalization. Every function takes degrees and converts through DEG internally, and distances
 * are in meters on a sphere of radius EARTH_RADIUS_M. Callers combine bearingDeg with deltaDeg to
 * get a signed turn between two headings.
 */
package br.com.albeto.turnbyturn.route

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {

    const val EARTH_RADIUS_M = 6_371_008.8
    private const val DEG = PI / 180.0

    /** Distância em metros entre dois pontos (haversine). */
    fun distanceM(a: GeoPoint, b: GeoPoint): Double {
        val dLat = (b.lat - a.lat) * DEG
        val dLon = (b.lon - a.lon) * DEG
        val sinLat = sin(dLat / 2.0)
        val sinLon = sin(dLon / 2.0)
        val h = sinLat * sinLat +
            cos(a.lat * DEG) * cos(b.lat * DEG) * (sinLon * sinLon)
        // Rounding can push sqrt(h) slightly above 1 for nearly antipodal points, and asin would
        // then return NaN, so the value is clamped to 1.
        return 2.0 * EARTH_RADIUS_M * asin(min(1.0, sqrt(h)))
    }

    /** Rumo (graus, 0..360) do ponto `a` em direção a `b`. */
    fun bearingDeg(a: GeoPoint, b: GeoPoint): Double {
        val phi1 = a.lat * DEG
        val phi2 = b.lat * DEG
        val dLon = (b.lon - a.lon) * DEG
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        // atan2 yields -180..180 degrees; normalize360 maps a value such as -90 to 270.
        return normalize360(atan2(y, x) / DEG)
    }

    /**
     * Ponto a [distanceM] metros de [from], na direção [bearingDeg], na esfera.
     */
    fun destination(from: GeoPoint, bearingDeg: Double, distanceM: Double): GeoPoint {
        // Angular distance in radians along the great circle.
        val d = distanceM / EARTH_RADIUS_M
        val brng = bearingDeg * DEG
        val lat1 = from.lat * DEG
        val lon1 = from.lon * DEG
        val lat2 = asin(
            sin(lat1) * cos(d) + cos(lat1) * sin(d) * cos(brng)
        )
        val lon2 = lon1 + atan2(
            sin(brng) * sin(d) * cos(lat1),
            cos(d) - sin(lat1) * sin(lat2)
        )
        return GeoPoint(lat = lat2 / DEG, lon = normalizeLon(lon2 / DEG))
    }

    /**
     * Projeta [p] no segmento [a,b] contra uma equiretangular local (bom o bastante
     * em distâncias curtas). Devolve o fator `t` ∈ [0,1] e a distância em metros.
     */
    fun projectOnSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): SegmentProjection {
        val cosLat = cos(p.lat * DEG)
        val metersPerDegLat = DEG * EARTH_RADIUS_M
        // A degree of longitude shrinks by cos(latitude). Only p's latitude is used here, so
        // accuracy drops as the segment spans more latitude.
        val metersPerDegLon = cosLat * DEG * EARTH_RADIUS_M

        // Coordinates are taken relative to p, which makes p the origin, so the distance is just
        // the norm of the projected point.
        val ax = (a.lon - p.lon) * metersPerDegLon
        val ay = (a.lat - p.lat) * metersPerDegLat
        val bx = (b.lon - p.lon) * metersPerDegLon
        val by = (b.lat - p.lat) * metersPerDegLat

        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy

        // A degenerate segment (a equal to b) falls back to t=0, giving the distance to a. For
        // example, with a=(-10,0) and b=(10,0) in meters, dx=20 and t=200/400=0.5.
        val t = if (len2 <= 1e-12) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)

        val px = ax + t * dx
        val py = ay + t * dy
        val distM = sqrt(px * px + py * py)
        return SegmentProjection(t, distM)
    }

    /** Interpola linearmente entre dois pontos (equiretangular). */
    fun lerp(a: GeoPoint, b: GeoPoint, t: Double): GeoPoint =
        GeoPoint(
            lat = a.lat + (b.lat - a.lat) * t,
            lon = a.lon + (b.lon - a.lon) * t,
        )

    /** Diferença angular com sinal, em (-180, 180]. Positivo = virada à direita. */
    fun deltaDeg(from: Double, to: Double): Double {
        // Kotlin's % keeps the dividend's sign, so d starts in (-360,360). For example, from=350
        // and to=10 give -340, which becomes +20, a right turn.
        var d = (to - from) % 360.0
        if (d <= -180.0) d += 360.0
        if (d > 180.0) d -= 360.0
        return d
    }

    fun absDelta(a: Double, b: Double): Double = abs(deltaDeg(a, b))

    fun normalize360(deg: Double): Double {
        // A negative remainder is lifted into range, for example -90 becomes 270.
        var d = deg % 360.0
        if (d < 0) d += 360.0
        return d
    }

    private fun normalizeLon(lon: Double): Double {
        // Adding 540 keeps the dividend positive for inputs down to -540. For example, 190 gives
        // 730%360=10, and 10-180=-170. An input of -180 stays -180 and is then mapped to 180.
        var l = (lon + 540.0) % 360.0 - 180.0
        if (l == -180.0) l = 180.0
        return l
    }
}
