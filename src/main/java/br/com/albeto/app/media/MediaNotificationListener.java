package br.com.albeto.app.media;

import android.service.notification.NotificationListenerService;

/**
 * Empty notification-listener component; it only exists so it can be
 * enabled as a notification listener.
 */
public class MediaNotificationListener extends NotificationListenerService { }
