/*
 * Bundles a DashSelection with a list of message strings as one immutable data value.
 */
package com.albeto.dashprofiles

data class SelectionUpdate(val selection: DashSelection, val messages: List<String>)
