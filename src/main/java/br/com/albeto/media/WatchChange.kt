/*
 * Carries two generic key lists, added and removed, as one value-compared change.
 */
package br.com.albeto.media

data class WatchChange<K>(val added: List<K>, val removed: List<K>)
