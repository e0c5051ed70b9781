/*
 * Pairs a restart action with its geometry differences and log line.
 */
package br.com.albeto.projection.profile

data class GeometryRestartDecision(
    val action: GeometryRestartAction,
    val differences: List<String>,
    val logLine: String,
)
