package br.com.albeto.accessory.music

import br.com.albeto.accessory.LedFamily

/**
 * One light as seen by the music controller: the address it answers at,
 * whether it is connected, and its LED family if known.
 */
data class MusicLight(val address: String, val connected: Boolean, val family: LedFamily?)
