package br.com.albeto.projection.session

import android.content.Context
import android.net.Network

import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.dash.BikeIdentity
import br.com.albeto.projection.dash.ConnectorListener
import br.com.albeto.projection.dash.DashConnector
import br.com.albeto.projection.dash.PluginRegistry

/**
 * Holds the prober: the connector that links the phone to the head unit.
 */
class DashConnection(
    private val context: Context,
    private val log: (String) -> Unit,
    private val state: SessionState,
    private val session: ProjectionSessionContext,
) {
    /**
     * Volatile so the status getters can read it without taking the lock.
     */
    @Volatile private var prober: DashConnector? = null
    val isConnected: Boolean get() = (prober?.activeConnections ?: 0) > 0
    val isStreaming: Boolean get() = prober?.isStreaming == true
    fun current(): DashConnector? = prober

    // Stops whatever prober is running and starts a fresh one on `network` (with
    // whatever profile is now active), unless the session is already stopped.
    fun restart(network: Network) {
        // Holding the lock with close() means a stopped session never gets a new prober after
        // close() has cleared it.
        synchronized(state.lock) {
            if (state.stopped) return
            // A failed stop is only logged, and the new prober still replaces the old one.
            try { prober?.stop() } catch (e: Exception) { log("[WIFI] failed to stop the previous prober: $e") }
            prober = newConnector().also { it.start(network, ActiveDash.spec.description, ConnectorListener.NONE) }
        }
    }

    fun close() {
        synchronized(state.lock) {
            try { prober?.stop() } catch (_: Exception) {}
            prober = null
        }
    }

    // Ends the bike identity session; failures are ignored.
    fun forgetBike() {
        try { BikeIdentity.endSession() } catch (_: Exception) {}
    }

    /** The connector for the active profile's connection protocol. An unbound protocol
     *  falls back to CarBit. */
    private fun newConnector(): DashConnector {
        val registry = PluginRegistry.DEFAULT
        val protocol = ActiveDash.spec.description.protocol
        return registry.connector(protocol, context, log, session)
            ?: run {
                // No connector for this protocol: fall back to CarBit and log it.
                log("[profile] no connector for protocol '$protocol' → carbit")
                // Throws NullPointerException if no "carbit" connector is bound either.
                registry.connector("carbit", context, log, session)!!
            }
    }
}
