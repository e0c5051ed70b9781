package br.com.albeto.instrument

import br.com.albeto.night.MapTheme
import br.com.albeto.night.TimeZoneSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The native instrument screen: what the feed makes of its inputs, and the frame drawn from it. */
class InstrumentRendererTest {

    @Test
    fun drawsTheScreenTheFeedBuilds() {
        val feed = InstrumentFeed(TimeZoneSource.fixed(-3))
        feed.theme(MapTheme.DARK)
        feed.battery(15, false)
        feed.ride(65 * 60_000L, 42.0)
        feed.fix(-23.55, -46.63, 45f, 60f)
        feed.lean(1_000, -30.4f)
        val screen = feed.screen(1_782_054_000_000, 1_000) // 21 Jun 2026, 12:00 in São Paulo
        assertEquals(-30, screen.leanDeg)
        assertEquals(
            listOf("12:00", "15%", "1h05", "42 km", "NE"),
            listOf(screen.clock, screen.battery, screen.rideTime, screen.rideDistance, screen.heading).map { it.value },
        )
        assertEquals(InstrumentTone.WARN, screen.battery.tone)
        assertTrue(screen.night)

        val renderer = InstrumentRenderer(800, 480)
        val px = renderer.render(screen)
        val p = InstrumentPalette.NIGHT
        fun count(color: Int, x0: Int, x1: Int, y0: Int, y1: Int) =
            (y0 until y1).sumOf { y -> (x0 until x1).count { x -> px[y * 800 + x] and 0xFFFFFF == color } }
        assertEquals(p.background, px[0] and 0xFFFFFF)
        // A lean to the left lights the arc on the left of the gauge only.
        val l = renderer.layout
        val cx = l.arcCenterX.toInt()
        val stroke = l.gauge.stroke.toInt()
        val g = l.gaugeArea
        assertTrue(count(p.accent, g.left, cx - stroke, g.top, g.bottom) > 0)
        assertEquals(0, count(p.accent, cx + stroke, g.right, g.top, g.bottom))
        // The low battery is painted in the warning colour.
        val b = l.battery
        assertTrue(count(p.warn, b.left, b.right, b.top, b.bottom) > 0)
    }
}
