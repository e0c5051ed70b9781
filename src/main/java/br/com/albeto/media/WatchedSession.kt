/*
 * Pairs a generic key with its MediaCandidate; equality compares both fields.
 */
package br.com.albeto.media

data class WatchedSession<K>(val key: K, val candidate: MediaCandidate)
