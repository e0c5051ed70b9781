/*
 * Builds a RecoveryWatchdog over real AaProjection and DashConnection objects that share one
 * SessionState and one ProjectionSessionContext. The BikeNetwork has no current network and the
 * last provider returns null, so nothing is connected. The test checks the signals the watchdog
 * reports in this state, and that running restart decisions produces only log lines.
 */
package br.com.albeto.projection.session

import android.net.Network
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.cleanhost.BikeNetwork
import br.com.albeto.projection.cleanhost.BikeNetworkListener
import br.com.albeto.recovery.Action
import br.com.albeto.recovery.Decision
import br.com.albeto.recovery.Memory
import br.com.albeto.recovery.Side
import br.com.albeto.wifi.BikeWifiCredentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the recovery policy sees of a session with nothing connected, and what its decisions do then. */
@RunWith(RobolectricTestRunner::class)
class RecoveryWatchdogTest {
    @Test
    fun missingPartsReadAsSilentAndRestartsWithoutThemOnlyLog() {
        val context = RuntimeEnvironment.getApplication()
        val lines = mutableListOf<String>()
        val state = SessionState()
        val session = ProjectionSessionContext()
        val noWifi = object : BikeNetwork {
            override val currentNetwork: Network? = null
            override fun begin(credentials: BikeWifiCredentials?, listener: BikeNetworkListener) {}
            override fun detach() {}
            override fun release() {}
        }
        val aa = AaProjection(context, HomeTestFlags.ABSENT, { lines += it }, state, session, { true }, { false }, {})
        val watchdog = RecoveryWatchdog(
            HomeTestFlags.ABSENT, { lines += it }, state, { true }, aa,
            DashConnection(context, { lines += it }, state, session), session.link, noWifi, { null },
        )
        val signals = watchdog.signals()
        // A fresh SessionState reads as projecting even though nothing is alive. It stops reading
        // so only after markStopped, at the end of the test.
        assertTrue(signals.projecting)
        assertFalse(signals.aaSessionAlive || signals.bikeWifi || signals.bikeConnected)
        // With no frame ever received on either side, both gaps read as Long.MAX_VALUE, so they
        // are larger than any finite threshold.
        assertEquals(Long.MAX_VALUE, signals.msWithoutAaFrame)
        assertEquals(Long.MAX_VALUE, signals.msWithoutBikeFrame)

        // Three decisions give only two log lines: the bike-side keyframe request adds nothing to
        // the log when there is no bike connection.
        watchdog.run(Decision(Action.RESTART_AA, Side.AA, "stalled", Memory()))
        watchdog.run(Decision(Action.RESTART_BIKE, Side.BIKE, "stalled", Memory()))
        watchdog.run(Decision(Action.REQUEST_KEYFRAME, Side.BIKE, "stalled", Memory()))
        assertEquals(
            listOf("[RECOVERY] there was no Android Auto session to restart", "[RECOVERY] no Wi-Fi to restart the bike connection"),
            lines,
        )
        // projecting follows the shared SessionState directly, because the watchdog was built on
        // that same instance.
        state.markStopped()
        assertFalse(watchdog.signals().projecting)
    }
}
