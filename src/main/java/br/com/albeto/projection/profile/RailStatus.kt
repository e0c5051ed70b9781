package br.com.albeto.projection.profile

// Clock, network and battery fields shown in the rail status block.
data class RailStatus(
    val hours: String,
    val minutes: String,
    val network: PhoneNetwork?,
    val networkLabel: String,
    val batteryText: String,
    val batteryLevel: Int,
    val batteryLow: Boolean,
    val charging: Boolean,
)
