package com.albeto.videohost

/**
 * Listener for video host callbacks. Every callback defaults to a no-op.
 */
interface VideoHostListener {

    /** Fired when an access unit is available. */
    fun onAccessUnitAvailable() {}

    /** Fired when a picture has been decoded. */
    fun onPictureDecoded() {}

    /** General typed [VideoHostEvent] sink. */
    fun onEvent(event: VideoHostEvent) {}
}
