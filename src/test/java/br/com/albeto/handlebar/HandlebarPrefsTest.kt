/*
 * Checks how handlebar choices are kept in the "albeto_handlebar" preferences file. A gesture's
 * action is stored under "action." plus the gesture name, only while it differs from the default.
 * Unreadable stored values fall back to defaults. Restoring defaults clears actions but keeps the
 * mode and the gestures already seen.
 */
package br.com.albeto.handlebar

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The saved map as the dispatcher reads it: choices, implicit defaults, unreadable values. */
@RunWith(RobolectricTestRunner::class)
class HandlebarPrefsTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val raw = ctx.getSharedPreferences("albeto_handlebar", Context.MODE_PRIVATE)

    @Test
    fun choicesAreSavedAndDefaultsStayImplicit() {
        HandlebarPrefs.setAction(ctx, HandlebarGesture.SELECT_DOUBLE, HandlebarAction.PHONE)
        assertEquals(HandlebarAction.PHONE, HandlebarPrefs.action(ctx, HandlebarGesture.SELECT_DOUBLE))
        assertEquals("PHONE", raw.getString("action.SELECT_DOUBLE", null))
        HandlebarPrefs.setAction(ctx, HandlebarGesture.SELECT_DOUBLE, HandlebarAction.BACK)
        // Setting the default back removes the key rather than storing its name.
        assertFalse(raw.contains("action.SELECT_DOUBLE"))

        // commit() writes synchronously, so the reads below see these unreadable values, which
        // fall back to the defaults.
        raw.edit().putString("action.NAV_FWD", "WARP").putString("mode", "sport").commit()
        assertEquals(HandlebarAction.KNOB_FORWARD, HandlebarPrefs.action(ctx, HandlebarGesture.NAV_FWD))
        assertEquals(HandlebarMode.MUSIC, HandlebarPrefs.mode(ctx))

        HandlebarPrefs.setMode(ctx, HandlebarMode.NAVIGATE)
        HandlebarPrefs.setAction(ctx, HandlebarGesture.NAV_BACK, HandlebarAction.NONE)
        HandlebarPrefs.markSeen(ctx, HandlebarGesture.NAV_BACK)
        // After the restore the action is the default again, while the mode and the seen set stay.
        HandlebarPrefs.restoreDefaults(ctx)
        assertEquals(HandlebarAction.KNOB_BACK, HandlebarPrefs.action(ctx, HandlebarGesture.NAV_BACK))
        assertEquals(HandlebarMode.NAVIGATE, HandlebarPrefs.mode(ctx))
        assertTrue(HandlebarGesture.NAV_BACK in HandlebarPrefs.seen(ctx))
    }
}
