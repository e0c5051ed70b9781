/*
 * Closed set of session states: Probing and Reconnecting carry an attempt count, Failed carries
 * its reason, and the rest are singletons.
 */
package com.albeto.bikelink.session

sealed class LinkState {
    data object Stopped : LinkState()

    data class Probing(val attempt: Int) : LinkState()

    data object AwaitingDash : LinkState()

    data object Negotiating : LinkState()

    data object Starting : LinkState()
    data object Streaming : LinkState()
    data class Reconnecting(val attempt: Int) : LinkState()

    data class Failed(val reason: FailureReason) : LinkState()
}
