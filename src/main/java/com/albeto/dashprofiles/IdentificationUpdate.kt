/*
 * Bundles what DashSelection.dashIdentified returns: the next selection, its one message, and the
 * identification behind it.
 */
package com.albeto.dashprofiles

data class IdentificationUpdate(
    val selection: DashSelection,
    val messages: List<String>,
    val identification: Identification,
)
