/*
 * Pairs an action with a light's address; value defaults to 0 and color to null when unused.
 */
package br.com.albeto.accessory.music

data class MusicLightCommand(
    val action: MusicLightAction,
    val address: String,
    val value: Int = 0,
    val color: LightColor? = null
)
