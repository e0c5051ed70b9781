package br.com.albeto.projection.profile

// Sunrise (rising) or sunset at hour:minute.
data class SunEvent(val rising: Boolean, val hour: Int, val minute: Int)
