/*
 * Holds the notification channel, title, id and icon for the handlebar-button notification, plus
 * an album label; notificationText changes only the opening verb by the flag.
 */
package br.com.albeto.projection.cleanhost

/**
 * Handlebar-button notification wording and ids.
 */
object HandlebarTexts {

    const val CHANNEL_ID = "albeto_handlebar"
    const val CHANNEL_NAME = "Botões do guidão"
    const val NOTIFICATION_TITLE = "SK Rider — botões do guidão"
    /**
     * Differs from the projection shell's id 2, so the two notifications do not replace each
     * other.
     */
    const val NOTIFICATION_ID = 5
    const val ICON = android.R.drawable.ic_menu_compass

    const val ALBUM = "SK Rider"

    /** Notification text; [arrowsOnlyWhileHeld] picks "hold" or "press" for the arrows. */
    fun notificationText(arrowsOnlyWhileHeld: Boolean): String =
        (if (arrowsOnlyWhileHeld) "Segure" else "Aperte") +
            " ▲/▼ para andar · Enter 1× OK, 2× voltar, 3× mapa (3× de novo: início)"
}
