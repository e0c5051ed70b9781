package br.com.albeto.projection.cleanhost

import android.content.Context
import com.albeto.aareceiver.MicrophoneSource
import com.albeto.apphost.mic.BikeMicrophone

/**
 * The projection's wiring of the app's [BikeMicrophone] into [MicrophoneSource]. The sink reports
 * whether the bytes left, and microphone events are written to the log.
 */
class HostMicrophone(
    context: Context,
    log: (String) -> Unit,
    requestMicrophoneType: () -> Boolean,
    send: (timestampUs: Long, pcm: ByteArray, offset: Int, length: Int) -> Boolean,
) : MicrophoneSource {

    /**
     * Every microphone event goes through CleanHostLog.microphone before reaching the log.
     */
    private val microphone =
        BikeMicrophone(context, send, requestMicrophoneType, { event -> log(CleanHostLog.microphone(event)) })

    /**
     * Returns the underlying microphone's own result.
     */
    override fun open(noiseCancellation: Boolean, echoCancellation: Boolean): Boolean =
        microphone.open(noiseCancellation, echoCancellation)

    /**
     * Closing does not release; release is a separate call.
     */
    override fun close() = microphone.close()

    /** Releases the underlying microphone. */
    fun release() = microphone.release()
}
