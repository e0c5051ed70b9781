package br.com.albeto.media

/** What the now-playing card shows. */
enum class NowPlayingVisibility { HIDDEN, PLAYING, PAUSED }
