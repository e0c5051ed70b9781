package br.com.albeto.accessory.music

/**
 * The app's music-sync notification texts: the channel name shown in the system settings,
 * the title, the messages and the Stop label.
 */
public object MusicSyncTexts {
    /**
     * Fixed Portuguese strings; channelName is also what the system notification settings show for
     * the channel.
     */
    public val NOTIFICATION: MusicSyncNotificationTexts = MusicSyncNotificationTexts(
        channelName = "Luz no ritmo da música",
        title = "Luz no ritmo da música",
        followingText = "Acompanhando a música que está tocando.",
        silentText = "Sem som capturado. Toque uma música (o app pode bloquear a captura).",
        stopLabel = "Parar",
    )
}
