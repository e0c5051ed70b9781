/*
 * Implements the shell's platform boundary with Android framework calls: permission checks,
 * foreground promotion, the ongoing notification and CPU or Wi-Fi locks. The three system services
 * are fetched once at construction and reused by every call. enterForeground and postNotification
 * build the same notification under config.notificationId, so a later post replaces the text of
 * the foreground notification rather than adding a second one. createChannel has to run before
 * either posts, because on Android 8 and later a notification needs its channel to exist. Locks
 * come back wrapped in small ShellLock adapters that forward to the framework lock.
 */
package com.albeto.apphost.shell

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

/**
 * The production [ShellPlatform]: the framework calls the shell makes,
 * confined behind the boundary.
 *
 * Lock mode: [LockKind.CPU] is a *partial* wake lock. It keeps the CPU
 * running, not the screen.
 */
internal class AndroidShellPlatform(
    private val service: Service,
    private val config: ShellConfig,
) : ShellPlatform {
    /**
     * The !! makes construction throw NullPointerException if any of these services is
     * unavailable.
     */
    private val notifications: NotificationManager = service.getSystemService(NotificationManager::class.java)!!
    private val power: PowerManager = service.getSystemService(PowerManager::class.java)!!
    private val wifi: WifiManager = service.applicationContext.getSystemService(WifiManager::class.java)!!

    fun createChannel() {
        notifications.createNotificationChannel(
            NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun hasFineLocation(): Boolean = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun hasRecordAudio(): Boolean = granted(Manifest.permission.RECORD_AUDIO)

    /**
     * True from API 30 (Android 11) onward.
     */
    override val microphoneTypeSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    override fun enterForeground(
        types: Set<ForegroundType>,
        stateText: String,
    ) {
        // ORs the ServiceInfo bit of each requested type; for example {CONNECTED_DEVICE, LOCATION}
        // yields both bits set, while an empty set folds to 0.
        val bits =
            types.fold(0) { acc, type ->
                acc or
                    when (type) {
                        ForegroundType.CONNECTED_DEVICE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                        ForegroundType.LOCATION -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        ForegroundType.MICROPHONE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    }
            }
        // Only an empty set gives 0, and it throws IllegalStateException here before
        // startForeground is reached.
        check(bits != 0) { "a foreground-service type is mandatory" }
        service.startForeground(config.notificationId, buildNotification(stateText), bits)
    }

    override fun postNotification(stateText: String) {
        // Same id as the foreground notification, so this updates the state text in place.
        notifications.notify(config.notificationId, buildNotification(stateText))
    }

    override fun stopService() {
        // Removes the notification while leaving foreground, then asks the service to stop itself.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    /**
     * Each call makes a new framework lock. With reference counting off, repeated acquires are not
     * stacked, so one release undoes them all.
     */
    override fun lock(kind: LockKind): ShellLock =
        when (kind) {
            LockKind.CPU ->
                CpuLock(
                    power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "apphost:projection").apply {
                        setReferenceCounted(false)
                    },
                )
            LockKind.WIFI_LOW_LATENCY ->
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "apphost:wifi-low-latency").let {
                    WifiLockAdapter(it.apply { setReferenceCounted(false) })
                }
            LockKind.WIFI_HIGH_PERFORMANCE ->
                wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "apphost:wifi-high-perf").let {
                    WifiLockAdapter(it.apply { setReferenceCounted(false) })
                }
        }

    override fun flushLog() = config.flushLog()

    private fun granted(permission: String): Boolean =
        service.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun buildNotification(stateText: String): Notification {
        val builder =
            Notification
                .Builder(service, config.channelId)
                .setSmallIcon(config.smallIconRes)
                .setContentTitle(config.title)
                .setContentText(stateText)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
        // A content intent is set only when the package has a launch intent. FLAG_UPDATE_CURRENT
        // refreshes an existing matching PendingIntent's extras instead of keeping stale ones.
        service.packageManager.getLaunchIntentForPackage(service.packageName)?.let { intent ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    service,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        }
        // The stop action starts config.serviceClass with a stop intent tagged
        // StopOrigin.NOTIFICATION.
        builder.addAction(
            Notification.Action
                .Builder(
                    null,
                    config.stopLabel,
                    PendingIntent.getService(
                        service,
                        1,
                        ProjectionServiceControl.stopIntent(service, config.serviceClass, StopOrigin.NOTIFICATION),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).build(),
        )
        return builder.build()
    }

    /**
     * Forwards ShellLock calls to the partial wake lock built in lock().
     */
    private class CpuLock(
        private val lock: PowerManager.WakeLock,
    ) : ShellLock {
        override val isHeld: Boolean get() = lock.isHeld

        override fun acquire() = lock.acquire()

        override fun release() = lock.release()
    }

    /**
     * Forwards ShellLock calls to a Wi-Fi lock in either mode.
     */
    private class WifiLockAdapter(
        private val lock: WifiManager.WifiLock,
    ) : ShellLock {
        override val isHeld: Boolean get() = lock.isHeld

        override fun acquire() = lock.acquire()

        override fun release() = lock.release()
    }
}
