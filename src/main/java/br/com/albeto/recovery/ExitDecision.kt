package br.com.albeto.recovery

/**
 * What to do when "Exit" is chosen inside Android Auto.
 *
 * [logLine] is always the human-readable reason.
 */
data class ExitDecision(
    val action: ExitAction,
    val logLine: String,
)
