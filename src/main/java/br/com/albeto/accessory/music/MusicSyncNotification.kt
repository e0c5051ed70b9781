package br.com.albeto.accessory.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon

/**
 * ensureMusicSyncChannel and buildMusicSyncNotification must use the same id, or the notification
 * targets a channel that was never created.
 */
const val MUSIC_SYNC_CHANNEL_ID = "albeto_music"

// Stable PendingIntent request codes for the two notification targets (open the app / stop).
private const val OPEN_APP_REQUEST_CODE = 0
/**
 * Distinct from OPEN_APP_REQUEST_CODE so the two PendingIntents stay separate.
 */
private const val STOP_REQUEST_CODE = 3

// IMMUTABLE is mandatory on S+ for any PendingIntent we create; UPDATE_CURRENT keeps the
// extras when re-used.
@Suppress("InlinedApi")
private const val PENDING_INTENT_FLAGS =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/** Creates the music-sync notification channel (idempotent), named from [texts]. */
fun ensureMusicSyncChannel(context: Context, texts: MusicSyncNotificationTexts) {
    val channel = NotificationChannel(
        MUSIC_SYNC_CHANNEL_ID,
        texts.channelName,
        NotificationManager.IMPORTANCE_LOW, // ongoing, never beeps/vibrates
    )
    // Creating a channel whose id already exists is harmless; it only updates the name.
    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
}

/**
 * Builds the ongoing foreground-service notification: the current state ([texts]) and a Stop
 * button ([stopAction]). Tapping it opens the app.
 */
fun buildMusicSyncNotification(
    context: Context,
    silent: Boolean,
    texts: MusicSyncNotificationTexts,
    serviceClass: Class<out Service>,
    stopAction: String,
): Notification {
    // setOnlyAlertOnce lets the notification be re-posted when silent flips without alerting
    // again.
    val builder = Notification.Builder(context, MUSIC_SYNC_CHANNEL_ID)
        .setContentTitle(texts.title)
        .setContentText(if (silent) texts.silentText else texts.followingText)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(stopButton(context, texts.stopLabel, serviceClass, stopAction))

    openAppIntent(context)?.let { builder.setContentIntent(it) }

    return builder.build()
}

/**
 * The PendingIntent that brings the host app to the foreground, or null when it cannot be
 * resolved (the notification is then built without a content intent).
 */
private fun openAppIntent(context: Context): PendingIntent? {
    val component = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    // NEW_TASK is required when starting an activity from outside an activity; SINGLE_TOP reuses
    // the instance already on top.
    component.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    return PendingIntent.getActivity(context, OPEN_APP_REQUEST_CODE, component, PENDING_INTENT_FLAGS)
}

private fun stopButton(
    context: Context,
    label: String,
    serviceClass: Class<out Service>,
    stopAction: String,
): Notification.Action {
    // The intent names the service class and the stop action, so tapping Stop reaches that
    // service.
    val intent = Intent(context, serviceClass).setAction(stopAction)
    val pendingIntent = PendingIntent.getService(context, STOP_REQUEST_CODE, intent, PENDING_INTENT_FLAGS)
    return Notification.Action.Builder(
        Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel),
        label,
        pendingIntent,
    ).build()
}
