package br.com.albeto.riding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RideRulesTest {
    /** Fixes 1 s apart heading north along a meridian, [stepM] metres each. */
    private fun ride(speeds: List<Double>, stepM: Double, accuracy: (Int) -> Double? = { 5.0 }): RideRecording {
        val r = RideRecording("native-0", 0L, "app")
        speeds.forEachIndexed { i, v ->
            r.process(i * 1000L, i * 1000L, -23.0 + i * stepM / 111_195.0, -46.0, accuracy(i), v, 0.0)
        }
        return r
    }

    @Test
    fun distanceAndMaximaCountOnlyGoodFixesHeldForOneSecond() {
        // 20 m/s for 12 s: 220 m and 72 km/h held; the 30 m-off fix and the teleport are skipped.
        val r = ride(List(12) { 20.0 }, 20.0)
        val ride = r.toRide(12_000)
        assertEquals(0.22, ride.distanceKm, 0.002)
        assertEquals(72, ride.maxSpeedKmh)
        assertEquals(12_000, ride.durationMs)
        assertFalse(RideRecording.isDiscardable(ride))

        val noisy = ride(List(12) { if (it == 5) 60.0 else 20.0 }, 20.0) { if (it == 5) 50.0 else 5.0 }
        assertEquals(72, noisy.toRide(12_000).maxSpeedKmh) // the inaccurate 216 km/h spike is not a maximum
        val jump = RideRecording("j", 0, "app")
        jump.process(0, 0, -23.0, -46.0, 5.0, 10.0, 0.0)
        jump.process(1000, 1000, -22.99, -46.0, 5.0, 10.0, 0.0) // 1.1 km in 1 s
        jump.process(3000, 3000, -22.99, -46.0, 5.0, 10.0, 0.0) // still 1.1 km from the last good fix
        assertEquals(0.0, jump.distanceKm, 0.0)
        assertEquals(listOf(-23.0), jump.toRide(3000).track.map { it.lat }) // no spike in the route
    }

    @Test
    fun shortOrSlowRidesAreDiscarded() {
        assertTrue(RideRecording.isDiscardable(ride(List(5) { 20.0 }, 20.0).toRide(5000))) // 80 m
        assertTrue(RideRecording.isDiscardable(10, 5.0))
        assertFalse(RideRecording.isDiscardable(11, 0.2))
    }

    @Test
    fun sustainedLeanNeedsOneSignedSecond() {
        val m = SustainedMax()
        m.add(0, 40); m.add(500, -45); m.add(1000, 30) // mixed signs: no maximum
        assertEquals(0, m.right); assertEquals(0, m.left)
        m.add(1500, 35); m.add(2500, 38)
        assertEquals(35, m.right)
        m.interrupt(); m.add(3000, -50); m.add(3999, -50)
        assertEquals(0, m.left)
    }

    @Test
    fun gpsLeanFollowsTheTurnRate() {
        val g = GpsEstimator()
        g.process(0, 15.0, 0.0)
        var out = g.process(1000, 15.0, 20.0)
        for (t in 2..6) out = g.process(t * 1000L, 15.0, 20.0 * t)
        // atan(v·ω/g) = atan(15 × 0.349 / 9.81) ≈ 28°, to the right for a clockwise heading.
        assertEquals(28, out.leanRawDeg)
        assertTrue(out.leanDeg in 25..28)
        assertEquals(54, out.speedKmh)
    }
}
