package com.albeto.apphost.handlebar

/**
 * The ports a [HandlebarCaptureCore] drives. Production builds these from real components
 * ([AndroidCaptureSession], [AndroidSilentAudio], [AndroidPlaybackWatch], [AndroidFocus],
 * [AndroidBluetooth]).
 */
class CapturePlatform(
    val session: CaptureSessionPort,
    val audio: SilentAudioPort,
    val playback: PlaybackWatchPort,
    val focus: FocusPort,
    val bluetooth: BluetoothPort,
)
