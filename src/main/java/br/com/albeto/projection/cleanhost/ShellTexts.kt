package br.com.albeto.projection.cleanhost

/**
 * What the shell's notification shows for the run: channel, texts and icon.
 */
internal object ShellTexts {
    /**
     * Notification settings on Android are keyed by this channel id.
     */
    const val CHANNEL_ID = "albeto_projection"
    const val CHANNEL_NAME = "Painel da moto"
    /**
     * Posting again with the same id replaces the shown notification.
     */
    const val NOTIFICATION_ID = 2
    const val TITLE = "Trilha Moto — painel"
    const val STOP_LABEL = "Parar"

    /** A system icon, since the notification needs one. */
    const val ICON = android.R.drawable.ic_menu_compass
}
