/*
 * Indexes connector plugins by protocol and holds the known dash descriptions. It builds
 * connectors on demand and reports dashes that no connector can serve. DEFAULT wires the CleanLink
 * connector to the catalog's descriptions.
 */
package br.com.albeto.projection.dash

import android.content.Context
import br.com.albeto.projection.cleanlink.CleanLinkConnector
import br.com.albeto.projection.session.ProjectionSessionContext
import com.albeto.dashprofiles.DashCatalog
import com.albeto.dashprofiles.DashDescription

class PluginRegistry(
    connectors: List<ConnectorPlugin>,
    val dashes: List<DashDescription>,
) {

    private val connectorsByProtocol = connectors.associateBy { it.protocol }

    init {
        // associateBy keeps only the last plugin for each key, so a smaller map means two plugins
        // shared a protocol. Construction then fails instead of silently dropping one.
        require(connectorsByProtocol.size == connectors.size) { "duplicate connector protocol" }
        require(dashes.map { it.id }.toSet().size == dashes.size) { "duplicate dash id" }
    }

    val protocols: Set<String> get() = connectorsByProtocol.keys

    /**
     * Returns null for an unregistered protocol; otherwise each call runs the plugin's factory
     * again.
     */
    fun connector(
        protocol: String,
        context: Context,
        log: (String) -> Unit,
        session: ProjectionSessionContext,
    ): DashConnector? = connectorsByProtocol[protocol]?.create?.invoke(context, log, session)

    fun hasConnector(protocol: String): Boolean = protocol in connectorsByProtocol

    fun plugin(protocol: String): ConnectorPlugin? = connectorsByProtocol[protocol]

    /**
     * Gives one message for each dash whose protocol has no registered connector, and an empty
     * list when all are covered.
     */
    fun problems(): List<String> = dashes.mapNotNull { d ->
        if (hasConnector(d.protocol)) null
        else "dash ${d.id}: no connector for protocol '${d.protocol}'"
    }

    companion object {

        const val DEFAULT_PROTOCOL = "carbit"

        /**
         * Built the first time the companion is used, so a duplicate protocol or dash id throws at
         * that point.
         */
        val DEFAULT = PluginRegistry(
            listOf(CleanLinkConnector.PLUGIN),
            DashCatalog.descriptions,
        )
    }
}
