package com.albeto.aareceiver

/** Receives PCM audio data. */
fun interface AudioDataListener {
    /**
     * @param timestamp frame timestamp, possibly null.
     * @param pcm raw PCM bytes.
     */
    fun onAudioData(timestamp: Long?, pcm: ByteArray)
}
