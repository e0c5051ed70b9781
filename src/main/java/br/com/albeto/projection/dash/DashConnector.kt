/*
 * A dash link: start binds it to a network and a dash description and reports events to the
 * listener, and stop ends it. The properties expose streaming and reconnect state.
 */
package br.com.albeto.projection.dash

import android.net.Network
import com.albeto.dashprofiles.DashDescription

interface DashConnector {

    val protocol: String

    val isStreaming: Boolean

    fun msSinceLastFrame(): Long

    val activeConnections: Int

    val reconnecting: Boolean

    val reconnectExhausted: Boolean

    fun start(network: Network, dash: DashDescription, listener: ConnectorListener = ConnectorListener.NONE)
    fun stop()
}
