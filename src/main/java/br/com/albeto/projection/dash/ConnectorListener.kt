/*
 * Callbacks that a connector raises to its owner. Every method has an empty default, so
 * implementers override only what they need, and NONE ignores every event.
 */
package br.com.albeto.projection.dash

import com.albeto.dashprofiles.DashDescription

interface ConnectorListener {

    fun input(action: Int, pointerId: Int, x: Int, y: Int) {}

    fun identified(dash: DashDescription) {}

    fun videoRequest(width: Int, height: Int) {}

    fun dropped(reason: String) {}

    companion object {
        val NONE: ConnectorListener = object : ConnectorListener {}
    }
}
