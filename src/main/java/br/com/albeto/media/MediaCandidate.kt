package br.com.albeto.media

/**
 * Pure candidate extracted from a [android.media.session.MediaController] (platform types
 * only at the boundary).
 */
data class MediaCandidate(val packageName: String, val isPlaying: Boolean, val lastActiveMs: Long)
