/*
 * Runs CleanLinkConnector end to end under Robolectric. An AppHost is begun with bike Wi-Fi
 * credentials, and a shadow network with a loopback address is announced through the
 * ConnectivityManager shadow until the host's listener reports it. The connector is then started
 * on that network against a BikeDash server. The test waits for the identified callback and for
 * the dash to verify the HUID, then stops the connector. After the host ends, a second start must
 * only log a refusal. dashHost and AppHost.network are process-wide, so the @After hook resets
 * both.
 */
package br.com.albeto.projection.cleanlink

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import br.com.albeto.projection.cleanhost.AppHost
import br.com.albeto.projection.cleanhost.BikeNetworkListener
import br.com.albeto.projection.dash.ConnectorListener
import br.com.albeto.projection.session.ProjectionSessionContext
import br.com.albeto.wifi.BikeWifiCredentials
import com.albeto.dashprofiles.DashCatalog
import com.albeto.dashprofiles.DashDescription
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stubs.dash.BikeDash
import stubs.net.ResolvingNetworkShadow

/**
 * The connector as DashConnection starts it: bound to the host's bike network (joined through the
 * connectivity shadow, address 127.0.0.1) and pointed at the dash stand-in by the dash host setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResolvingNetworkShadow::class])
class CleanLinkConnectorTest {
    @Test
    fun identifiesTheDashOverTheHostsBikeNetworkAndNeedsOne() {
        val app = RuntimeEnvironment.getApplication()
        // A thread-safe list, because log lines may arrive from other threads while the test reads
        // them.
        val lines = CopyOnWriteArrayList<String>()
        val log: (String) -> Unit = { lines += it }
        val bike = AppHost.begin(app, log, { false }, { false })
        // Filled by onNetwork, which may run on another thread; the timed poll below reads from
        // it.
        val joined = LinkedBlockingQueue<android.net.Network>()
        bike.begin(BikeWifiCredentials("CFMOTO-1234", "secret12"), object : BikeNetworkListener {
            override fun onNetwork(network: android.net.Network) { joined += network }
            override fun onSearchResult(found: Boolean) {}
        })
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(100)
        connectivity.setLinkProperties(network, LinkProperties().apply {
            addLinkAddress(LinkAddress(InetAddress.getByName("127.0.0.1"), 8))
        })
        // The bike network appears once the host has asked for it.
        var found: android.net.Network? = null
        // Up to 50 rounds of 100 ms, about 5 s in all. The host's callback may not be registered
        // in the early rounds, so onAvailable is replayed to every registered callback until the
        // listener reports the network.
        for (i in 0 until 50) {
            connectivity.networkCallbacks.forEach { it.onAvailable(network) }
            // A poll timeout yields null, and ?: continue tries again; any network that arrives
            // falls through to break.
            found = joined.poll(100, MILLISECONDS) ?: continue
            break
        }
        assertEquals(network, found)

        // This setting lives at class level, so it outlives this test unless @After clears it.
        CleanLinkConnector.dashHost = "127.0.0.1"
        val identified = LinkedBlockingQueue<DashDescription>()
        val connector = CleanLinkConnector(app, log, ProjectionSessionContext())
        // use closes the dash server even if an assertion inside fails.
        BikeDash(framesWanted = 1, log = {}).start().use { dash ->
            connector.start(network, DashCatalog.defaultFamily.description, object : ConnectorListener {
                override fun identified(dash: DashDescription) { identified += dash }
            })
            // Identification must hand back the same description that was passed to start, within
            // 20 s.
            assertEquals(DashCatalog.defaultFamily.description, identified.poll(20, SECONDS))
            val deadline = System.currentTimeMillis() + 10_000
            // huidVerified is a plain flag, not a latch, so it is polled every 10 ms for up to 10
            // s.
            while (!dash.huidVerified && System.currentTimeMillis() < deadline) Thread.sleep(10)
            assertTrue("the dash checked our signed HUID", dash.huidVerified)
            connector.stop()
        }
        // Without a running host's network the link is not started.
        AppHost.end(bike)
        // Same network as before, but AppHost.end has removed the running host, so start is
        // expected to refuse.
        connector.start(network, DashCatalog.defaultFamily.description)
        // Only the last line is checked, so the refusal has to be logged within start itself.
        assertTrue(lines.last().contains("no bike network of a running projection"))
    }

    @After
    fun forgetTheDashHost() {
        CleanLinkConnector.dashHost = null
        // Ends any host the test left running, for example when an assertion failed before
        // AppHost.end.
        AppHost.network?.let(AppHost::end)
    }
}
