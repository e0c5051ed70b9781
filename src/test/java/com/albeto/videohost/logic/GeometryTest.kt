package com.albeto.videohost.logic

import com.albeto.videohost.FitMode
import com.albeto.videohost.PicturePoint
import com.albeto.videohost.PixelRect
import com.albeto.videohost.ScreenMargins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeometryTest {
    private val margins = ScreenMargins(top = 20)

    @Test
    fun placesTheSourceBesideTheSideColumnAndMapsTouchesBack() {
        // Canvas 1000x500, 20 px top margin, 200 px side column: the picture area is 800x480 at y 20.
        val fit = Geometry.placement(1000, 500, margins, 200, 1280, 480, FitMode.FIT)!!
        assertEquals(PixelRect(0, 20, 800, 480), fit.pictureArea)
        assertEquals(PixelRect(0, 110, 800, 300), fit.picture)
        assertEquals(PixelRect(0, 0, 800, 500), fit.canvasClip)
        assertEquals(PixelRect(0, 90, 800, 300), Geometry.toBottomOrigin(fit.picture, 500))

        // FILL covers the area and overflows sideways; the area clip keeps it off the column.
        val fill = Geometry.placement(1000, 500, margins, 200, 1280, 480, FitMode.FILL)!!
        assertEquals(PixelRect(-240, 20, 1280, 480), fill.picture)
        assertEquals(PixelRect(0, 20, 800, 480), fill.areaClip)

        assertEquals(PicturePoint(640, 240), Geometry.mapCanvasPoint(fit, 1280, 480, 400, 260))
        assertNull(Geometry.mapCanvasPoint(fit, 1280, 480, 400, 50))
        assertNull(Geometry.placement(1000, 500, margins, 0, 0, 480, FitMode.FIT))
    }
}
