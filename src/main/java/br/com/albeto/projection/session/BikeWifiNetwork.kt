/*
 * `start` reads the saved bike Wi-Fi for this session and hands it to `network.begin`, along with
 * a listener. That listener restarts the dash on each network it reports and forwards search
 * results. `stop` tears down in a fixed order: detach the network, close the dash, release the
 * network, forget the bike. Network failures during teardown are swallowed so the dash cleanup
 * always runs.
 */
package br.com.albeto.projection.session

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import br.com.albeto.projection.cleanhost.BikeNetwork
import br.com.albeto.projection.cleanhost.BikeNetworkListener
import br.com.albeto.wifi.BikeWifiBookRules
import br.com.albeto.wifi.BikeWifiCredentials
import br.com.albeto.wifi.BikeWifiPrefs

// Follows the bike's Wi-Fi with the saved credentials and restarts the dash connection on every
// network it gets.
class BikeWifiNetwork(
    private val context: Context,
    private val log: (String) -> Unit,
    private val state: SessionState,
    private val dash: DashConnection,
    private val network: BikeNetwork,
    // Whether the bike Wi-Fi search found the bike.
    private val onSearchResult: (Boolean) -> Unit,
    // Bluetooth name used to pick the saved bike Wi-Fi for this session.
    private val autoBluetoothName: () -> String? = { null },
) : ProjectionComponent {
    override fun start() {
        // Any failure while reading the prefs yields null credentials; `network.begin` is still
        // called with them.
        val credentials: BikeWifiCredentials? =
            try {
                val wifi = BikeWifiPrefs.forSession(context, autoBluetoothName())
                val saved = wifi.credentials
                // The auto-pick line is logged only when the Bluetooth name chose the entry and
                // credentials exist.
                if (wifi.pickedByBluetoothName && saved != null) {
                    log("[AUTO] " + BikeWifiBookRules.autoPickLine(saved.ssid))
                }
                saved
            } catch (e: Exception) {
                log("[WIFI] could not read the saved bike Wi-Fi: $e")
                null
            }
        network.begin(
            credentials,
            object : BikeNetworkListener {
                override fun onNetwork(network: Network) {
                    // Networks reported after stop are ignored, so a closed dash is not reopened.
                    if (!state.stopped) dash.restart(network)
                }

                override fun onSearchResult(found: Boolean) {
                    // The qualified `this` is required because the listener's own method has the
                    // same name and would otherwise call itself.
                    this@BikeWifiNetwork.onSearchResult(found)
                }
            },
        )
    }

    override fun stop() {
        try {
            // Swallowed so that a detach failure cannot skip `dash.close`.
            network.detach()
        } catch (_: Exception) {
        }
        dash.close()
        try {
            network.release()
        } catch (_: Exception) {
        }
        dash.forgetBike()
    }

    companion object {
        // The first Wi-Fi network not yet validated, else the first Wi-Fi network.
        fun connectedWifi(context: Context): Network? {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val wifi =
                cm.allNetworks.filter {
                    cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                }
            // Unvalidated Wi-Fi wins: [A validated, B unvalidated] gives B, [A validated] gives A,
            // and no Wi-Fi networks gives null.
            return wifi.firstOrNull {
                cm.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true
            } ?: wifi.firstOrNull()
        }
    }
}
