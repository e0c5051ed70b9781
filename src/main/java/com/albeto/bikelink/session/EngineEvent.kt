/*
 * Declares a closed set of event types: those without data are singletons, the rest carry
 * connection ids, tokens or payloads, so a when over them can be exhaustive.
 */
package com.albeto.bikelink.session

import com.albeto.bikelink.control.ControlMessage
import com.albeto.bikelink.platform.Endpoint

/** Inputs the engine reacts to: lifecycle calls, transport callbacks, and clock ticks. */
sealed class EngineEvent {
    data object Start : EngineEvent()
    data object Stop : EngineEvent()
    data object Tick : EngineEvent()
    data object ListenersOpened : EngineEvent()

    data class ListenFailed(val detail: String) : EngineEvent()
    data class DiscoveryFinished(val token: Int, val endpoint: Endpoint?) : EngineEvent()
    data class ProbeFinished(val token: Int, val reply: ControlMessage?) : EngineEvent()
    data class Accepted(val connection: Int, val port: Int) : EngineEvent()
    /**
     * As a plain class, equals is identity, so two events holding the same bytes are unequal.
     */
    class Received(val connection: Int, val data: ByteArray) : EngineEvent()
    data class Closed(val connection: Int) : EngineEvent()
}
