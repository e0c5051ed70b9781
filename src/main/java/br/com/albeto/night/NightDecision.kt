package br.com.albeto.night

/** Outcome of the decision and which source determined it. */
data class NightDecision(val night: Boolean, val source: NightSource)
