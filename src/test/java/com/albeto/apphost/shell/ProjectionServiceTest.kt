/*
 * Starts a minimal ProjectionService subclass under Robolectric and follows it from the start
 * intent to destruction. The base class reads everything from createShellConfig, enters the
 * foreground with the configured notification and starts the session. The notification's stop
 * action comes back as another start command.
 */
package com.albeto.apphost.shell

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectionServiceTest {

    /** The smallest concrete host: what an app's service adds to [ProjectionService]. */
    class Host : ProjectionService() {
        /**
         * calls, events and running are read back by the test after each step of the service's
         * life.
         */
        val calls = mutableListOf<String>()
        val events = mutableListOf<ShellEvent>()
        val running = RunningState()

        override fun createShellConfig() = ShellConfig(
            serviceClass = Host::class.java,
            running = running,
            session = object : ShellSession {
                override fun start() { calls += "start" }
                override fun stop() { calls += "stop" }
            },
            channelId = "albeto_projection",
            channelName = "Projeção",
            notificationId = 2,
            smallIconRes = android.R.drawable.ic_menu_compass,
            title = "Projeção na moto",
            initialStateText = "A ligar…",
            stopLabel = "Parar",
            listener = { events += it },
        )
    }

    @Test
    fun startsInTheForegroundWithItsNotificationAndStopsOnItsStopAction() {
        val app = RuntimeEnvironment.getApplication()
        // Both permissions are granted so the service can add the location and microphone types to
        // the connected-device type.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val start = Intent(app, Host::class.java).setAction(ProjectionServiceControl.ACTION_START)
        val controller = Robolectric.buildService(Host::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        val shadow = shadowOf(service)

        assertEquals(2, shadow.lastForegroundNotificationId)
        val notification = shadow.lastForegroundNotification
        assertEquals("A ligar…", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // With every permission present, all three foreground types are combined into one mask.
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            service.foregroundServiceType,
        )
        assertEquals(listOf("start"), service.calls)
        // running becomes true once the session has started.
        assertTrue(service.running.value)

        // The user taps "Parar": the action's intent comes back to the same service.
        val stop = notification.actions.single()
        assertEquals("Parar", stop.title.toString())
        // The stop action's PendingIntent keeps the intent it was built with, and replaying it as
        // start id 2 delivers the tap.
        controller.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(ShellEvent.StopTappedInNotification in service.events)
        // The tap makes the service stop itself, and destroy is then run separately.
        assertTrue(shadow.isStoppedBySelf)

        controller.destroy()
        // Across the tap and destroy, the session is stopped exactly once.
        assertEquals(listOf("start", "stop"), service.calls)
        assertFalse(service.running.value)
        assertTrue(ShellEvent.Destroyed(sessionWasStarted = true) in service.events)
    }
}
