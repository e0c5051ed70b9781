/*
 * Holds at most one audio focus request at a time. request builds a new request, abandons any
 * previous one, stores the new one and asks AudioManager for focus. abandon releases the stored
 * request and forgets it. The listener turns four platform focus codes into FocusChange values and
 * ignores every other code. Delayed gain is accepted, so a DELAYED result still counts as success
 * and the eventual gain arrives as GAINED.
 */
package com.albeto.apphost.handlebar

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler

/**
 * The production [FocusPort] — wraps [AudioManager] audio focus, the one place the host touches it.
 *
 * Requests transient, may-duck focus (`AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK`) with
 * `USAGE_ASSISTANCE_NAVIGATION_GUIDANCE` + `CONTENT_TYPE_SPEECH` attributes. Focus changes are
 * delivered on [handler].
 */
class AndroidFocus(context: Context, private val handler: Handler) : FocusPort {
    private val audio: AudioManager = context.getSystemService(AudioManager::class.java)!!
    /**
     * The request currently handed to AudioManager, or null after abandon or before the first
     * request.
     */
    private var request: AudioFocusRequest? = null

    override fun request(onChange: (FocusChange) -> Unit): Boolean {
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAcceptsDelayedFocusGain(true)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(
                { change ->
                    when (change) {
                        // AUDIOFOCUS_GAIN_TRANSIENT and the other gain variants match no branch,
                        // so they are never reported.
                        AudioManager.AUDIOFOCUS_LOSS -> onChange(FocusChange.LOST)
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onChange(FocusChange.LOST_TRANSIENT)
                        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> onChange(FocusChange.LOST_CAN_DUCK)
                        AudioManager.AUDIOFOCUS_GAIN -> onChange(FocusChange.GAINED)
                    }
                },
                handler,
            )
            .build()
        // Guard a re-request without an abandon: never leak a parallel request.
        request?.let { audio.abandonAudioFocusRequest(it) }
        // The request is stored before asking, so abandon can later release it even if focus is
        // delayed or refused.
        request = focusRequest
        val result = audio.requestAudioFocus(focusRequest)
        // A FAILED result returns false but leaves the request stored until abandon or the next
        // request.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ||
            result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED
    }

    override fun abandon() {
        // Calling abandon twice is harmless, because the second call finds null and does nothing.
        request?.let { audio.abandonAudioFocusRequest(it) }
        request = null
    }
}
