package com.albeto.apphost.mic

/** Where captured microphone audio goes; the microphone core stays ignorant of transport. */
public fun interface MicrophoneAudioSink {
    /**
     * Emit one block: [length] bytes of PCM at [offset] in [pcm], with its [timestampMicros].
     * Returns false when the block could not be delivered.
     */
    public fun sendMicrophoneAudio(timestampMicros: Long, pcm: ByteArray, offset: Int, length: Int): Boolean
}
