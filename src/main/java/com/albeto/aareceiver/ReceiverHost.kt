package com.albeto.aareceiver

/** App-supplied runtime collaborators. */
class ReceiverHost(
    val videoSink: VideoSink,
    val navigationListener: NavigationListener? = null,
    val stateListener: ConnectionStateListener? = null,
    val microphone: MicrophoneSource? = null,
    val audioListener: AudioDataListener? = null,
    val logger: ReceiverLogger = ReceiverLogger.NONE,
    val reopenAfterUserExit: () -> Boolean = { false },
)
