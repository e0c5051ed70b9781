package com.albeto.apphost.handlebar

/** The narrow media-session surface the core needs, keeping Android types out of the core. */
interface CaptureSessionPort {
    /** Create the session. */
    fun create()

    /** Tear the session down. */
    fun release()

    /** Publish the session metadata. */
    fun publishMetadata(followed: Boolean)

    /** Publish the given playback state. */
    fun publishPlaying(playback: SessionPlayback)

    /** Set whether the session is active. */
    fun setActive(active: Boolean)

    /**
     * Post or withdraw the notification that goes with the session, alongside setActive and
     * release.
     */
    fun postNotification()
    fun cancelNotification()
}
