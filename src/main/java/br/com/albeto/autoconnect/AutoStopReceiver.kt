package br.com.albeto.autoconnect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The "Parar" button of AutoConnect's notification: the notification's PendingIntent names this
 * receiver explicitly, so it need not be exported; the action is still checked so a stray
 * broadcast can't stop a ride.
 */
class AutoStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AutoConnect.ACTION_STOP) AutoConnect.stopNow(context)
    }
}
