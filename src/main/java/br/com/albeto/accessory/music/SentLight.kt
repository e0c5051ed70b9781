package br.com.albeto.accessory.music

/**
 * What was last sent to one light: the color (`color`) and the `brightness` it was sent at.
 * A brand-new entry (no prior send to this light) carries both fields as null.
 */
data class SentLight(val color: LightColor? = null, val brightness: Int? = null)
