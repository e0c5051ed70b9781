package br.com.albeto.accessory.music

/**
 * What the light should show now. [color] is null when the hue is left alone, so only brightness is
 * steered. [brightness] is on a 0..100 scale. [beat] marks that a beat just landed.
 */
data class LightTarget(val color: LightColor?, val brightness: Int, val beat: Boolean = false)
