/*
 * Exercises the map theme under Robolectric. MapThemeSettings stores the choice in preferences and
 * pushes the night flag to a live projection session. Sun decides night for AUTO from position,
 * time and zone. The Dash web call reports nightNow from the phone's location.
 */
package br.com.albeto.night

import android.content.Context
import br.com.albeto.projection.session.AaSinks
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.projection.session.ProjectionSessions
import br.com.albeto.projection.video.NightPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.console.Phone
import stubs.console.WebLayer
import java.util.TimeZone

/** The map theme: the stored choice, what the dash and Android Auto get, and the sun rules of AUTO. */
@RunWith(RobolectricTestRunner::class)
class MapThemeTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun fixedThemesDecideForTheDashAndReachALiveSession() {
        // The returned flag matches the night state: true after DARK, false after LIGHT.
        assertTrue(MapThemeSettings.set(ctx, MapTheme.DARK))
        assertTrue(NightPrefs.isNightNow(ctx)) // the projection reads the same rule
        assertFalse(MapThemeSettings.set(ctx, MapTheme.LIGHT))
        assertEquals(MapTheme.LIGHT, MapThemeSettings.theme(ctx))

        val session = ProjectionSessionContext()
        val sent = ArrayList<Boolean>()
        // The fourth sink collects the night flags sent through the link.
        session.link.attachSinks(AaSinks({}, {}, { _, _, _, _ -> }, { sent += it }))
        ProjectionSessions.begin(session)
        try {
            // Only this change, made while the session is registered and its sinks attached,
            // reaches the sink, so exactly one true is recorded.
            MapThemeSettings.set(ctx, MapTheme.DARK)
        } finally {
            ProjectionSessions.end(session)
        }
        assertEquals(listOf(true), sent)

        // Writing the raw preference shows the stored form: integer 2 under "theme" reads back as
        // AUTO.
        ctx.getSharedPreferences("albeto_night", Context.MODE_PRIVATE).edit().putInt("theme", 2).commit()
        assertEquals(MapTheme.AUTO, MapThemeSettings.theme(ctx))
    }

    @Test
    fun autoFollowsTheSunOrTheClock() {
        val saoPaulo = TimeZoneSource.fixed(-3)
        assertFalse(Sun.isNight(1_782_054_000_000, -23.55, -46.63, saoPaulo)) // 21 Jun, 12:00 local
        assertTrue(Sun.isNight(1_782_010_800_000, -23.55, -46.63, saoPaulo)) // 00:00 local
        // Tromsø: midnight sun in June, polar night in December.
        val tromso = TimeZoneSource.fixed(1)
        assertFalse(Sun.isNight(1_782_079_200_000, 69.65, 18.96, tromso))
        assertTrue(Sun.isNight(1_797_890_400_000 - 12 * 3_600_000, 69.65, 18.96, tromso))
        // No fix: 18h to 6h local.
        val sixPm = 1_782_054_000_000 + 6 * 3_600_000
        // Without a position the clock decides: 18:00 local is night and one minute earlier is
        // not.
        assertTrue(Sun.isNight(sixPm, null, null, saoPaulo))
        assertFalse(Sun.isNightWithoutLocation(sixPm - 60_000, saoPaulo))
    }

    @Test
    fun autoFollowsTheSunAtThePhonesPosition() {
        val web = WebLayer.start()
        val zone = TimeZone.getDefault()
        // The original default zone is restored in finally, so later tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            // On the equator where the sun is highest now, then half a world away.
            val noon = (720 - System.currentTimeMillis() % 86_400_000 / 60_000.0) / 4
            Phone.location(web.activity, 0.0, noon)
            assertFalse(web.call("Dash", "mapTheme", "{}").data.getBoolean("nightNow"))
            // Moving 180° keeps the longitude within ±180 and puts the phone where it is about
            // midnight.
            Phone.location(web.activity, 0.0, if (noon > 0) noon - 180 else noon + 180)
            assertTrue(web.call("Dash", "mapTheme", "{}").data.getBoolean("nightNow"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
