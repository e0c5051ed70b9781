package br.com.albeto.accessory.music

/** What one [MusicSessionWatch] check yielded. */
data class MusicWatchResult(
    /** The interruption, if the watch should stop for it. */
    val stop: MusicStop?,
    val silent: Boolean,
    /** Whether `silent` differs from the previous burst's, i.e. the status line must be refreshed. */
    val silentChanged: Boolean,
)
