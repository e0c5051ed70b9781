/*
 * Checks the timing and level order of BrightnessSweep, and the level list, start index and bar
 * text of BrightnessLevels, without an Android runtime.
 */
package br.com.albeto.app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

public class BrightnessSweepTest {
    @Test
    public void sweepWaitsThenAlternatesOutwardsAndPausesForAHand() {
        BrightnessSweep sweep = new BrightnessSweep(5, 2, 0);
        // Before 3000 ms nothing is searched and step moves nothing.
        assertFalse(sweep.searching(2_999));
        assertFalse(sweep.step(2_999));
        int[] seen = new int[5];
        // Steps are 3000 ms apart, at 3000, 6000 up to 15000. The levels alternate outward from 2,
        // going +1, −1, +2, −2, and end back on 2: 3, 1, 4, 0, 2.
        for (int i = 0; i < 5; i++) {
            assertTrue(sweep.step(3_000 + i * 3_000L));
            seen[i] = sweep.level();
        }
        assertEquals("[3, 1, 4, 0, 2]", java.util.Arrays.toString(seen));
        // 17999 is less than 3000 ms after the step at 15000, so there is no step yet.
        assertFalse(sweep.step(17_999));

        // By hand, one step darker-side (-1): the order restarts from there the same way round.
        assertTrue(sweep.changeByHand(-1, 20_000));
        assertEquals(1, sweep.level());
        assertFalse(sweep.searching(24_999));
        assertTrue(sweep.step(25_000));
        assertEquals(0, sweep.level());
        // A restart never pulls the clocks in.
        sweep.restartWait(0);
        // restartWait(0) lies before the last step, so the step at 25000 + 3000 still fires on
        // time.
        assertTrue(sweep.step(28_000));
    }

    @Test
    public void levelsFollowTheCameraRangeAndTheBarCountsFromTheEnd() {
        // Without manual exposure the levels are EV steps from +1 down to −1. A null current value
        // starts at index 0, and −0.9 starts at index 2, the nearest value, −1.0.
        List<BrightnessLevels.Level> levels = BrightnessLevels.create(false, 0, 0, -1.0, 1.0);
        assertEquals("[1.0 EV, 0.0 EV, -1.0 EV]", levels.toString());
        assertEquals(0, BrightnessLevels.startIndex(levels, null));
        assertEquals(2, BrightnessLevels.startIndex(levels, -0.9));
        List<BrightnessLevels.Level> manual = BrightnessLevels.create(true, 500_000, 10_000_000, -2.0, 2.0);
        // Automatic steps stop at -2 EV; exposures below the sensor's shortest collapse onto it.
        assertEquals("[2.0 EV, 1.0 EV, 0.0 EV, -1.0 EV, -2.0 EV, 1/500 s, 1/1000 s, 1/2000 s]", manual.toString());
        // The last level, 1/2000 s, is counted as −5 stops.
        assertEquals(-5.0, manual.get(7).stops(), 1e-9);
        // The bar counts from the end: index 2 of 5 fills 5 − 2 = 3 dots.
        assertEquals("●●●○○", BrightnessLevels.bar(2, 5));
    }
}
