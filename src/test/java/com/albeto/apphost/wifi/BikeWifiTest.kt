package com.albeto.apphost.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class BikeWifiTest {

    @Test
    fun beginWithCredentialsRequestsTheNetworkAndReportsIt() {
        val app = RuntimeEnvironment.getApplication()
        val events = mutableListOf<BikeWifiEvent<Network>>()
        val wifi = BikeWifi(app, "Wi-Fi", { it.startsWith("CFMOTO") }) { events += it }
        wifi.begin(BikeCredentials("CFMOTO-1234", "segredo123"))
        assertEquals(BikeWifiEvent.ApprovalMayBeAsked(90_000), events.first())

        // The system answers the request: only the request's callback reports the bike network.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val request = connectivity.networkCallbacks.single { it.javaClass.simpleName == "Forwarder" }
        val bike = ShadowNetwork.newInstance(42)
        request.onAvailable(bike)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(BikeWifiEvent.SearchResult(found = true) in events)
        assertTrue(BikeWifiEvent.NetworkAvailable(bike, first = true) in events)
        assertEquals(bike, wifi.currentNetwork)

        wifi.end()
        assertEquals(BikeWifiEvent.Released, events.last())
        assertFalse(request in connectivity.networkCallbacks)
    }

    @Test
    fun refusalsClimbTheBackOffLadder() {
        val t = WifiTimings()
        // Immediate means shorter than the threshold and than half the time-out.
        assertTrue(WifiRules.isImmediateRefusal(1_999, 90_000, t))
        assertFalse(WifiRules.isImmediateRefusal(2_000, 90_000, t))
        assertFalse(WifiRules.isImmediateRefusal(1_500, 3_000, t))
        assertFalse(WifiRules.isImmediateRefusal(-1, 90_000, t))
        // Consecutive immediate refusals climb the ladder and stay on its last step.
        assertEquals(
            listOf(4_000L, 8_000L, 15_000L, 30_000L, 30_000L),
            (1..5).map { WifiRules.waitAfterEndingMs(true, it, 300, t) },
        )
        // The ladder never shortens an ordinary wait, and a non-immediate ending uses the ordinary one.
        assertEquals(15_000L, WifiRules.waitAfterEndingMs(true, 1, 15_000, t))
        assertEquals(300L, WifiRules.waitAfterEndingMs(false, 3, 300, t))
        // Ordinary waits: before any acquisition, after a loss, then growing to the cap.
        assertEquals(4_000L, WifiRules.ordinaryWaitMs(false, 7, t))
        assertEquals(
            listOf(300L, 2_500L, 5_000L, 15_000L),
            listOf(1, 2, 3, 12).map { WifiRules.ordinaryWaitMs(true, it, t) },
        )
    }
}
