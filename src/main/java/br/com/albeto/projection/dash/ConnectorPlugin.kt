/*
 * Pairs a protocol name with a factory that builds a connector from a context, a log sink and the
 * session.
 */
package br.com.albeto.projection.dash

import android.content.Context
import br.com.albeto.projection.session.ProjectionSessionContext

class ConnectorPlugin(
    val protocol: String,
    val create: (Context, (String) -> Unit, ProjectionSessionContext) -> DashConnector,
)
