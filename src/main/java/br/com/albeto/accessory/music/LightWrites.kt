package br.com.albeto.accessory.music

/**
 * The wire commands one update needs, and the light state they leave behind. [sent] keeps the previously
 * sent colour and brightness for anything that is not written again.
 */
data class LightWrites(val color: LightColor?, val brightness: Int?, val sent: SentLight)
