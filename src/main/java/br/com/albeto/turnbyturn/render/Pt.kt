package br.com.albeto.turnbyturn.render

/** A point in screen space (y down), in pixels or in the 0..1 arrow box. */
data class Pt(val x: Double, val y: Double)
