package br.com.albeto.dashmap

import br.com.albeto.night.TimeZoneSource
import br.com.albeto.turnbyturn.route.GpsFix

object DashMapFactory {

    /** The smallest dash a map picture is made for. */
    const val MIN_WIDTH = 160
    const val MIN_HEIGHT = 120

    /**
     * A fresh kit drawing the map picture onto a `width` × `height` dash, or
     * null when the dash is too small to show a map on.
     */
    fun guidance(width: Int, height: Int, zone: TimeZoneSource): MapGuidance? {
        // A dash narrower than 160 or shorter than 120 gets no guidance at all, so callers must
        // handle null.
        if (width < MIN_WIDTH || height < MIN_HEIGHT) return null
        return MapGuidance(MapFrameGeometry(width, height), zone)
    }

    // --- Values that cannot be built by accident ---

    /**
     * A map picture, or null when its size, its pixels or its coordinates
     * cannot make a usable one.
     */
    fun tile(
        id: Int,
        pixels: IntArray,
        width: Int,
        height: Int,
        centerLat: Double,
        centerLon: Double,
        centerX: Double,
        centerY: Double,
        northX: Double,
        northY: Double,
        night: Boolean,
        metersPerPixel: Double,
    ): MapTile? {
        if (width <= 0 || height <= 0) return null
        // Multiplying as Long keeps a large width × height from overflowing Int. A longer pixel
        // array is accepted; only a short one is refused.
        if (pixels.size.toLong() < width.toLong() * height.toLong()) return null
        // A NaN or infinite centre is refused here. The coordinates and north direction are left
        // to MapProjection.isUsable.
        if (!centerX.isFinite() || !centerY.isFinite()) return null
        if (!MapProjection.isUsable(centerLat, centerLon, northX, northY)) return null
        return MapTile(
            id,
            pixels,
            width,
            height,
            MapProjection(centerLat, centerLon, centerX, centerY, northX, northY),
            night,
            metersPerPixel,
        )
    }

    /**
     * A fix with the sensor's "no value" readings (NaN or negative) turned
     * into null.
     */
    fun fix(
        lat: Double,
        lon: Double,
        timeMs: Long,
        speedMps: Double,
        bearingDeg: Double,
        accuracyM: Double,
    ): GpsFix = GpsFix(
        lat,
        lon,
        timeMs,
        if (speedMps.isNaN() || speedMps < 0.0) null else speedMps,
        if (bearingDeg.isNaN() || bearingDeg < 0.0) null else bearingDeg,
        if (accuracyM.isNaN() || accuracyM < 0.0) null else accuracyM,
    )
}
