/*
 * Runs HandlebarCapture under Robolectric, with the remote's media session replaced by
 * Remote.SessionShadow so keys can be injected as the system would deliver them. Capture waits for
 * Bluetooth and announces its state through events. It turns each key it accepts into a
 * HandlebarCommand for the host, whose flags here say neither Android Auto nor bike video is live.
 */
package com.albeto.apphost.handlebar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.console.Remote

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Remote.SessionShadow::class])
class HandlebarCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val commands = mutableListOf<HandlebarCommand>()
    private val events = mutableListOf<CaptureEvent>()

    /**
     * Commands and events are only recorded, so each assertion reads what capture sent to its host
     * and to its event callback.
     */
    private val capture = HandlebarCapture(
        app,
        object : HandlebarCaptureHost {
            override val isAndroidAutoLive = false
            override val isBikeLinkDeliveringVideo = false
            override fun onCommand(command: HandlebarCommand, timeMs: Long) { commands += command }
        },
        HandlebarCaptureConfig(
            channelId = "albeto_handlebar", channelName = "Botões do guiador", notificationId = 5,
            smallIconRes = android.R.drawable.ic_menu_compass, notificationTitle = "Botões do guiador",
            notificationText = "A captar os botões", neutralTitle = "SK Rider", neutralLegend = "Botões",
            neutralAlbum = "SK Rider",
        ),
        { events += it },
    )

    /** A key from the handlebar remote, handed by the system to the active session. */
    private fun press(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) {
        Remote.send(KeyEvent(0, 0, action, keyCode, repeat))
        // Idling the main looper runs whatever the key handling posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun capturesOnceBluetoothIsOnAndTurnsSinglePressesIntoCommands() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(false)
        capture.start()
        // With the adapter off, start emits BluetoothOff.
        assertTrue(CaptureEvent.BluetoothOff in events)

        shadowOf(adapter).setEnabled(true)
        // Capture learns that Bluetooth is back from the state-change broadcast, which is
        // delivered when the main looper idles.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(Looper.getMainLooper()).idle()
        // With both host flags false, capture comes on in the CALM style.
        assertTrue(CaptureEvent.CaptureOn(CaptureStyle.CALM) in events)

        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        press(KeyEvent.KEYCODE_MEDIA_NEXT, action = KeyEvent.ACTION_UP)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat = 1)
        press(KeyEvent.KEYCODE_HEADSETHOOK)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        // Of five presses only two give commands: the key-up, the press with repeat 1 and the
        // volume key produce none.
        assertEquals(listOf(HandlebarCommand.NEXT_TRACK, HandlebarCommand.HEADSET_HOOK), commands)

        capture.shutdown()
        assertTrue(CaptureEvent.CaptureOff in events)
    }
}
