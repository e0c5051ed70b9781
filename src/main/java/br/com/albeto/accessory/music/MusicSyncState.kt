package br.com.albeto.accessory.music

/** Snapshot of the effect's status, published to the UI via [MusicSync.listener]. */
public data class MusicSyncState(
    val running: Boolean,
    val mode: MusicMode,
    val sensitivity: Int,
    val barStyle: Int,
    val effectFollow: EffectFollow,
    val addresses: List<String>,
    val silent: Boolean,
    /**
     * Why the effect stopped on its own (e.g. permission revoked or capture failed).
     * Null while running or after a normal stop.
     */
    val reason: String?,
)
