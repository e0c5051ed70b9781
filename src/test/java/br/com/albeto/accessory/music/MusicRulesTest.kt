/*
 * Checks the music-sync rules using explicit millisecond times. It covers BeatDetector's beat
 * edges; MusicLevelMeter's attack, decay and beat kick; and LightWritePlan's skipping of small
 * changes. It also checks how EffectFollowPlan picks a write strategy from a family's capabilities
 * and returns to the base settings at rest.
 */
package br.com.albeto.accessory.music

import br.com.albeto.accessory.LedFamily
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.exp

class MusicRulesTest {
    @Test
    fun beatFiresOnceOnARisingEdgeAfterEnoughHistoryAndOutsideTheRefractoryTime() {
        val d = BeatDetector()
        assertFalse(d.feed(1.0, -25)) // no history yet
        d.reset()
        // Ten quiet samples, one every 25 ms from 0 to 225, give the detector the history it needs
        // before the jump at 250.
        for (i in 0 until 10) assertFalse(d.feed(0.01, i * 25L))
        assertTrue(d.feed(0.1, 250))
        assertFalse(d.feed(0.1, 275)) // still above: same beat
        assertFalse(d.feed(0.01, 300))
        assertFalse(d.feed(0.1, 325)) // within 230 ms of the last beat
        assertFalse(d.feed(0.01, 350))
        // 500 is 250 ms after the beat at 250, outside the 230 ms window, and the level has risen
        // again from 0.01.
        assertTrue(d.feed(0.1, 500))
        // With a threshold of 9.0, the same tenfold jump no longer counts as a beat.
        d.threshold = 9.0
        assertFalse(d.feed(0.01, 525))
        assertFalse(d.feed(0.1, 800))
    }

    @Test
    fun levelMeterRisesWithTheSignalDecaysAtItsOwnReleaseAndKicksOnBeats() {
        val meter = MusicLevelMeter(decayMs = 150.0)
        meter.feed(0.01, 0.0, false, 0)
        val loud = meter.feed(0.1, 0.0, false, 25)
        assertTrue(loud > 0.9)
        // The silent stretch runs 150 ms, from 25 to 175, which equals decayMs, so the level falls
        // to loud times e^-1: an exponential release with decayMs as its time constant.
        assertEquals(loud * exp(-1.0), meter.feed(0.0, 0.0, false, 175), 1e-9)
        // A beat lifts a quiet window to BEAT_KICK, but not a silent one.
        assertEquals(MusicLevelMeter.BEAT_KICK, meter.feed(0.01, 0.0, true, 200), 1e-9)
        assertTrue(meter.feed(0.0, 0.0, true, 400) < MusicLevelMeter.BEAT_KICK)
        // Pins the gamma at a negative input and at 100.
        assertEquals(2.0, MusicLevelMeter.gammaFor(-5), 1e-9)
        assertEquals(0.5, MusicLevelMeter.gammaFor(100), 1e-9)
    }

    @Test
    fun lightWritePlanSendsOnlyWhatChanged() {
        val red = LightColor(255, 0, 0)
        val first = LightWritePlan.plan(LightTarget(red, 50), SentLight(), supportsColor = true)
        assertEquals(LightWrites(red, 50, SentLight(red, 50)), first)
        // A step from 50 to 52 writes nothing and sent keeps 50, so later steps are measured from
        // what was last written.
        val small = LightWritePlan.plan(LightTarget(red, 52), first.sent, true)
        assertEquals(LightWrites(null, null, SentLight(red, 50)), small)
        // The step from 98 to 100 is also two but is written, as is 1 to 0 below; a target of -3
        // comes out as 0.
        assertEquals(100, LightWritePlan.plan(LightTarget(red, 100), SentLight(red, 98), true).brightness)
        assertEquals(0, LightWritePlan.plan(LightTarget(null, -3), SentLight(red, 1), true).brightness)
        // Without colour support, nothing is written: brightness is unchanged and the new colour
        // is skipped, so sent keeps red.
        val noColor = LightWritePlan.plan(LightTarget(LightColor(0, 0, 255), 50), SentLight(red, 50), false)
        assertEquals(LightWrites(null, null, SentLight(red, 50)), noColor)
    }

    @Test
    fun effectFollowFallsBackToWhatTheLightCanDoAndRestsToTheBase() {
        assertFalse(EffectFollowPlan.supports(LedFamily.LEDCAR_01.capabilities))
        // LEDCAR_01 can't follow effects, so BEAT falls back to BRIGHTNESS.
        assertEquals(EffectFollow.BRIGHTNESS, EffectFollowPlan.resolve(EffectFollow.BEAT, LedFamily.LEDCAR_01.capabilities, false))
        val base = EffectBase(brightness = 80, speed = 60, custom = true, direction = 1)
        val beat = EffectFollowPlan.strategyFor(EffectFollow.BEAT, LedFamily.LEDDMX_A.capabilities, base)
        assertNull(beat.onMusic(50, false, 0))
        // A beat flips the direction away from the base's 1, and rest restores it.
        assertEquals(EffectWrite.Direction(0), beat.onMusic(50, true, 100))
        assertNull(beat.onMusic(50, true, 300)) // flips at most every 400 ms
        assertEquals(EffectWrite.Direction(1), beat.rest())
        val frame = EffectWrite.Direction(0).frame(LedFamily.LEDDMX_A)!!
        assertEquals(0x0D, frame.frame[2].toInt())
        assertNull(EffectWrite.Paused(true).frame(LedFamily.LEDCAR_01))

        val gate = EffectFollowPlan.strategyFor(EffectFollow.BEAT, LedFamily.LEDDMX_01.capabilities, base.copy(custom = false))
        // Without custom effects, the beat strategy gates the effect with pause writes instead. A
        // beat unpauses it, quiet pauses it, and by 1500 it is unpaused again without a beat.
        assertEquals(EffectWrite.Paused(false), gate.onMusic(50, true, 0))
        assertEquals(EffectWrite.Paused(true), gate.onMusic(50, false, 200))
        assertEquals(EffectWrite.Paused(false), gate.onMusic(50, false, 1500))

        val bright = EffectFollowPlan.strategyFor(EffectFollow.SPEED, LedFamily.LEDBLE.capabilities, base)
        // At level 0 the write is 20 against a base brightness of 80; the speed strategy below
        // gives 30 against a base speed of 60.
        assertEquals(EffectWrite.Brightness(20), bright.onMusic(0, false, 0))
        assertNull(bright.onMusic(100, false, 50)) // 90 ms throttle
        assertEquals(EffectWrite.Brightness(80), bright.rest())
        val speed = EffectFollowPlan.strategyFor(EffectFollow.SPEED, LedFamily.LEDDMX_A.capabilities, base)
        assertEquals(EffectWrite.Speed(30), speed.onMusic(0, false, 0))
        assertEquals(EffectWrite.Speed(60), speed.rest())
    }
}
