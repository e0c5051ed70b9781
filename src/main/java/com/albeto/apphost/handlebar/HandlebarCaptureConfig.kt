package com.albeto.apphost.handlebar

/**
 * Host-supplied personality for the capture service: notification copy plus
 * the neutral tags the role media item carries.
 */
class HandlebarCaptureConfig(
    val channelId: String,
    val channelName: CharSequence,
    val notificationId: Int,
    val smallIconRes: Int,
    val notificationTitle: CharSequence,
    val notificationText: CharSequence,
    val neutralTitle: String,
    val neutralLegend: String,
    val neutralAlbum: String,
    val style: CaptureStyle = CaptureStyle.CALM,
    val timings: CaptureTimings = CaptureTimings(),
)
