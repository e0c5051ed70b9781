/*
 * Drives CleanServiceShell through a Robolectric service whose lifecycle calls go straight to it,
 * recording each callback by name. It checks the foreground notification and that a repeated start
 * only reports already. Both the app's stop extra and the notification's own stop action end the
 * service, and each is logged differently.
 */
package br.com.albeto.projection.cleanhost

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shell as AndroidAutoService forwards to it: the app's own start and stop actions. */
@RunWith(RobolectricTestRunner::class)
class CleanServiceShellTest {
    class Host : Service() {
        val calls = CopyOnWriteArrayList<String>()
        /**
         * Lazy so the shell is built on first use in onCreate, once the service has its context.
         */
        private val shell by lazy {
            // The lambdas record, in order: log lines, session start, session stop, running
            // changes and a start while already running.
            CleanServiceShell(this, { calls += it }, "A ligar…", { calls += "start" }, { calls += "stop" },
                { calls += "running $it" }, { calls += "already" })
        }
        override fun onCreate() { super.onCreate(); shell.onCreate() }
        /**
         * The STOP action is passed in, and fromApp is true only when the intent carries FROM_APP
         * set to true.
         */
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) =
            shell.onStartCommand(intent, flags, STOP, intent?.getBooleanExtra(FROM_APP, false) == true)
        override fun onDestroy() { shell.onDestroy(); super.onDestroy() }
        override fun onBind(intent: Intent?) = null
    }

    @Test
    fun appStartRunsTheSessionOnceAndAppStopEndsItThroughDestroy() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildService(Host::class.java, Intent(START)).create().startCommand(0, 1)
        val service = controller.get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("SK Rider — painel", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Parar", notification.actions.single().title.toString())

        // A second START while running only triggers the already callback.
        controller.withIntent(Intent(START)).startCommand(0, 2)
        controller.withIntent(Intent(STOP).putExtra(FROM_APP, true)).startCommand(0, 3)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The notification's own stop passes through untranslated and is told apart from the app's.
        controller.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 4)
        controller.destroy()

        // Log lines start with "[" and are dropped; "running false" and "stop" come from destroy,
        // after the app's stop.
        assertEquals(listOf("running true", "start", "already", "running false", "stop"),
            service.calls.filter { !it.startsWith("[") })
        assertTrue(service.calls.contains(CleanHostLog.STOP_BY_APP))
        assertTrue(service.calls.contains(CleanHostLog.STOP_BY_NOTIFICATION))
    }

    private companion object {
        const val START = "br.com.albeto.projection.action.START"
        const val STOP = "br.com.albeto.projection.action.STOP"
        const val FROM_APP = "br.com.albeto.projection.extra.FROM_APP"
    }
}
