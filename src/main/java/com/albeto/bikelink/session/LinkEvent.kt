/*
 * Closed set of notifications a link session reports, each subclass carrying its own payload, so a
 * listener can handle every case with an exhaustive when.
 */
package com.albeto.bikelink.session

import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.identity.IdentityProfile
import com.albeto.bikelink.media.TouchEvent
import com.albeto.bikelink.model.DashModel
import com.albeto.bikelink.video.StreamParameters

sealed class LinkEvent {
    data class StateChanged(val state: LinkState) : LinkEvent()
    data class StreamConfigured(val parameters: StreamParameters) : LinkEvent()
    /**
     * The rate is a Double, so fractional pull rates can be reported.
     */
    data class PullRate(val pullsPerSecond: Double) : LinkEvent()
    data class Touch(val event: TouchEvent) : LinkEvent()
    /**
     * Delivers the dash info, model and identity profile together in one event.
     */
    data class DashIdentified(
        val info: DashInfo,
        val model: DashModel,
        val identity: IdentityProfile,
    ) : LinkEvent()
    data class Warning(val kind: WarningKind, val detail: String) : LinkEvent()
    data class SerialReceived(val serial: String) : LinkEvent()
    data class SessionEnded(val reason: SessionEndReason) : LinkEvent()
}
