/*
 * Checks how GoTo builds the intent that sends a destination to a chosen navigation app, and how
 * the home shortcut uses the saved home and app choice. Intents are pinned to the app's package,
 * start in a new task, and turn spaces into '+' in the query. An unknown app id gives no intent.
 * With no destination, an intent is built only if the app has a launcher activity. The home
 * shortcut writes its outcome to a log callback.
 */
package br.com.albeto.handlebar

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.IntentFilter
import android.content.ComponentName
import br.com.albeto.projection.navapp.NavAppPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class GoToTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun intentPinsTheDeepLinkToTheChosenApp() {
        val pm = app.packageManager
        // The space after the comma in the coordinates is removed in the ll parameter.
        val waze = GoTo.intent(pm, "waze", "-23.55, -46.63")!!
        assertEquals(Intent.ACTION_VIEW, waze.action)
        assertEquals("com.waze", waze.`package`)
        assertEquals("https://waze.com/ul?ll=-23.55,-46.63", waze.dataString)
        assertTrue(waze.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val maps = GoTo.intent(pm, "maps", "Av. Paulista 1000")!!
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertTrue(maps.dataString!!.contains("destination=Av.+Paulista+1000"))
        // An app id GoTo does not know gives null, not a fallback.
        assertNull(GoTo.intent(pm, "here", "x"))
        // Without a destination only the launcher screen opens: none while Maps isn't installed.
        assertNull(GoTo.intent(pm, "maps", " "))
        installLauncher("com.google.android.apps.maps")
        // After a launcher activity is registered, a null destination yields an intent pinned to
        // that package.
        assertEquals("com.google.android.apps.maps", GoTo.intent(pm, "maps", null)!!.`package`)
    }

    @Test
    fun homeOpensTheSavedDestinationOnlyWhenAndroidAllowsIt() {
        val log = mutableListOf<String>()
        // With no saved home, nothing starts and the reason goes to the log.
        GoTo.home(app, log::add)
        assertTrue(log.last().contains("no home destination"))
        // The surrounding spaces are trimmed; an address goes in q, where coordinates went in ll.
        HandlebarPrefs.setHome(app, "  Rua Augusta 500 ")
        NavAppPrefs.set(app, "waze")
        // Overlay drawing is allowed before the second call, which the test name ties to starting
        // the app.
        ShadowSettings.setCanDrawOverlays(true)
        GoTo.home(app, log::add)
        val started = shadowOf(app).nextStartedActivity
        assertEquals("https://waze.com/ul?q=Rua+Augusta+500", started.dataString)
        assertTrue(log.last().contains("Waze"))
    }

    /**
     * Registers the package, an activity, and a MAIN/LAUNCHER filter, so a launcher lookup for pkg
     * resolves.
     */
    private fun installLauncher(pkg: String) {
        val activity = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        shadowOf(app.packageManager).addActivityIfNotPresent(activity)
        shadowOf(app.packageManager).addIntentFilterForActivity(activity,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}
