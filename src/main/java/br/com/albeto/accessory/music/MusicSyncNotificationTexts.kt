package br.com.albeto.accessory.music

/**
 * Notification text passed to the service: the channel name, the title, the status messages
 * and the label of the Stop button.
 */
class MusicSyncNotificationTexts(
    val channelName: String,
    val title: String,
    val followingText: String,
    val silentText: String,
    val stopLabel: String,
)
