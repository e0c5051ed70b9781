package com.albeto.apphost.mic

import android.content.Context

/**
 * Streams the phone's microphone to a [MicrophoneAudioSink].
 *
 * Thin Android harness over [MicrophoneCore]: the recorder, routing and clock come from
 * [AndroidMicPlatform]; everything else is in the core. Construct once and reuse across
 * open/close cycles.
 */
class BikeMicrophone(
    context: Context,
    sink: MicrophoneAudioSink,
    requestMicrophoneType: (() -> Boolean)? = null,
    listener: (MicEvent) -> Unit,
) {
    /**
     * The application context avoids holding an Activity alive across reuse.
     */
    private val core = MicrophoneCore(
        platform = AndroidMicPlatform(context.applicationContext),
        sink = sink,
        listener = listener,
        requestMicrophoneType = requestMicrophoneType,
    )

    fun isOpen() = core.isOpen()

    /**
     * Each open can change the cancellation settings, since one instance is reused across cycles.
     */
    fun open(noiseCancellation: Boolean, echoCancellation: Boolean) =
        core.open(noiseCancellation, echoCancellation)

    fun close() = core.close()

    fun release() = core.release()
}
