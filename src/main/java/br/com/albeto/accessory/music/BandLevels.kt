package br.com.albeto.accessory.music

/** Níveis (RMS) por banda de frequência. */
internal data class BandLevels(val bass: Double, val mid: Double, val treble: Double)
