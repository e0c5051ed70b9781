package br.com.albeto.lean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.cos
import kotlin.math.sin

class LeanRulesTest {
    private val g = SensorMath.G

    /** Gravity seen by an upright phone rolled [deg] about its forward axis (-Z). */
    private fun tilted(deg: Double) = Vec3(g * sin(Math.toRadians(deg)), g * cos(Math.toRadians(deg)), 0.0)

    private val upright = Calibration.fromGravity(tilted(0.0))!!

    @Test
    fun calibrationAndRollFromGravity() {
        assertEquals(Vec3(0.0, 0.0, -1.0), upright.forward)
        // A phone lying flat: -Z is vertical, so forward falls back to +Y.
        assertEquals(Vec3.y, Calibration.fromGravity(Vec3(0.0, 0.0, 9.81))!!.forward)
        assertNull(Calibration.fromGravity(Vec3(0.0, 0.0, 0.0)))
        assertEquals(-30.0, SensorMath.rollFromGravity(upright, tilted(30.0)), 1e-9)
        assertEquals(30.0, SensorMath.rollFromGravity(upright, tilted(-30.0)), 1e-9)
        assertEquals(-SensorMath.MAX_DEG, SensorMath.rollFromGravity(upright, tilted(80.0)), 0.0)
        // Pitch (a tilt about the phone's X axis) is not roll.
        assertEquals(0.0, SensorMath.rollFromGravity(upright, Vec3(0.0, g * 0.9, g * 0.43)), 1e-9)
        // Turning right at 10 m/s and 0.5 rad/s about up: about -30.7°; below 2 m/s nothing.
        assertEquals(-30.7, SensorMath.leanFromGyro(upright, Vec3(0.0, 0.5, 0.0), 10.0), 0.1)
        assertEquals(0.0, SensorMath.leanFromGyro(upright, Vec3(0.0, 0.5, 0.0), 1.0), 0.0)
    }

    @Test
    fun estimatorSettlesOnTheRollAndANewZeroRestartsIt() {
        val e = SensorEstimator(upright)
        e.onGravity(tilted(20.0))
        for (i in 1..300) e.onGyro(i * 10_000_000L, Vec3(0.0, 0.0, 0.0))
        assertEquals(-20, e.leanDeg)
        // Adjusting keeps the shown lean; a new zero (the setter LeanSensor uses) resets the filters.
        e.adjustCalibration(Calibration.fromGravity(tilted(1.0))!!)
        assertEquals(-20, e.leanDeg)
        e.calibration = Calibration.fromGravity(tilted(20.0))!!
        assertEquals(0, e.leanDeg)
        e.onGyro(3_010_000_000L, Vec3(0.0, 0.0, 0.0))
        assertEquals(0, e.leanRawDeg)
    }

    @Test
    fun zeroWaitsForTwoStillSeconds() {
        val still = StillDetector()
        still.onGravity(0, tilted(5.0))
        still.onGravity(1_000_000_000, tilted(5.5))
        still.onGyro(1_500_000_000, Vec3(0.0, 0.0, 0.5)) // a twist restarts the window
        still.onGravity(2_500_000_000, tilted(5.0))
        assertNull(still.result)
        still.onGravity(3_600_000_000, tilted(5.0))
        assertNotNull(still.result)
        assertEquals(LeanSource.GPS, LeanSource.fromId("nope"))
        assertEquals(LeanSource.GPS, LeanSource.effective(LeanSource.MOUNTED, false))
    }
}
