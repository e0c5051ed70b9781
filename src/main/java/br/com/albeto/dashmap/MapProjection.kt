package br.com.albeto.dashmap

import br.com.albeto.common.GeoCoords
import br.com.albeto.turnbyturn.render.Pt
import br.com.albeto.turnbyturn.route.Geo
import br.com.albeto.turnbyturn.route.GeoPoint

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A flat projection from geo onto the map frame's pixels: screen pixels ↔ geo,
 * and heading-up rotation. Immutable.
 *
 * With heading `h` pointing up, **north on this canvas is `(−sin h, −cos h)`**
 * times the scale, per northward metre. [pixel] turns north/east metres from
 * the centre into pixels with that one rotation.
 */
class MapProjection(
    /** Geo position of the frame's centre. */
    val centerLat: Double,
    val centerLon: Double,
    /** The pixel [centerLat]/[centerLon] lands on. */
    val centerX: Double,
    val centerY: Double,
    /** Pixel offset (x, y) of one northward metre. */
    val northX: Double,
    val northY: Double,
) {
    /** Screen pixels per metre — independent of the map's rotation. */
    val pixelsPerMeter: Double = sqrt(northX * northX + northY * northY)

    /** The heading that points up on the canvas, in degrees. */
    val headingDeg: Double = Geo.normalize360(atan2(-northX, -northY) * 180.0 / PI)

    /**
     * This is the mean Earth radius below times π/180, about 111 195.08 m per degree.
     */
    private val metersPerDegLat: Double = 111195.0802335329

    private val metersPerDegLon: Double = cos(centerLat * DEG) * DEG * Geo.EARTH_RADIUS_M

    /**
     * East on the canvas is north turned a quarter-turn clockwise, (−northY, northX) per metre. At
     * heading 0 north is (0, −p) and east is (p, 0). At heading 90 north is (−p, 0) and east is
     * (0, −p), pointing up.
     */
    fun pixel(lat: Double, lon: Double): Pt {
        val metersNorth = (lat - centerLat) * metersPerDegLat
        val metersRight = (lon - centerLon) * metersPerDegLon
        return Pt(
            x = centerX + metersNorth * northX - metersRight * northY,
            y = centerY + metersNorth * northY + metersRight * northX,
        )
    }

    fun pixel(point: GeoPoint): Pt = pixel(point.lat, point.lon)

    companion object {
        // π/180, degrees to radians.
        private const val DEG = 0.017453292519943295

        /** Bounds on a usable scale, in pixels per metre. */
        const val MIN_PIXELS_PER_METER = 0.01
        const val MAX_PIXELS_PER_METER = 10.0

        /** A projection with `headingDeg` pointing up. */
        fun of(
            centerLat: Double,
            centerLon: Double,
            centerX: Double,
            centerY: Double,
            headingDeg: Double,
            metersPerPixel: Double,
        ): MapProjection {
            // Example: 2 m per pixel gives 0.5 px per metre. This does not check the scale against
            // isUsable.
            val pixelsPerMeter = 1.0 / metersPerPixel
            val headingRad = DEG * headingDeg
            // headingDeg recovers atan2(sin h, cos h), so of(h) reports h normalized to 0..360.
            return MapProjection(
                centerLat = centerLat,
                centerLon = centerLon,
                centerX = centerX,
                centerY = centerY,
                northX = -sin(headingRad) * pixelsPerMeter,
                northY = -cos(headingRad) * pixelsPerMeter,
            )
        }

        /**
         * Whether a centre and north vector make a sane projection: a valid
         * centre, a finite vector, and a scale within the bounds above.
         */
        fun isUsable(
            centerLat: Double,
            centerLon: Double,
            northX: Double,
            northY: Double,
        ): Boolean {
            if (!GeoCoords.isValid(centerLat, centerLon)) return false
            // A non-finite vector is rejected before its length is taken.
            if (!northX.isFinite() || !northY.isFinite()) return false
            val pixelsPerMeter = sqrt(northX * northX + northY * northY)
            // The range is inclusive. A north vector of (0, −0.5) is usable; one of length 20 is
            // not.
            return pixelsPerMeter in MIN_PIXELS_PER_METER..MAX_PIXELS_PER_METER
        }
    }
}
