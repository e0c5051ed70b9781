package br.com.albeto.accessory.music

/** An RGB color. */
data class LightColor(val r: Int, val g: Int, val b: Int)
