/*
 * Keeps a looping, near-silent media AudioTrack playing. start() first tears down any previous
 * track, then builds a static-mode mono 16-bit track over one second of zero samples, loops it
 * without end at low gain, and stores it only once play() succeeds; isRunning() and stop() act
 * only on that stored track.
 */
package com.albeto.apphost.handlebar

import android.media.AudioFormat
import android.media.AudioTrack

/**
 * Production [SilentAudioPort]: a minimal looping media `AudioTrack` at near-silent gain.
 */
class AndroidSilentAudio : SilentAudioPort {

    /**
     * Non-null only between a successful start() and the next stop().
     */
    private var track: AudioTrack? = null

    override fun isRunning(): Boolean = track?.let { it.playState == AudioTrack.PLAYSTATE_PLAYING } ?: false

    override fun start() {
        // Releases any earlier track so that a second start() does not leave it playing.
        stop()
        // One second of zeros, looped forever.
        val buffer = ShortArray(SAMPLE_RATE_HZ)
        // The static buffer exactly fits the zeros: 8000 samples × 2 bytes = 16000 bytes.
        val created = AudioTrack.Builder()
            .setAudioAttributes(AndroidCaptureSession.MEDIA_ATTRIBUTES)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE_HZ)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(buffer.size * Short.SIZE_BYTES)
            .build()
        try {
            created.write(buffer, 0, buffer.size)
            // Mono makes frames equal samples, so the loop ends at buffer.size; a loop count of -1
            // repeats without end.
            created.setLoopPoints(0, buffer.size, -1)
            created.setVolume(GAIN)
            created.play()
            // Set only after play() succeeds, so a failed start leaves track null.
            track = created
        } catch (e: Exception) {
            // Release the track before passing the failure on.
            created.release()
            throw e
        }
    }

    override fun stop() {
        val current = track ?: return
        // Cleared first, so a throw below still leaves no stale track for isRunning() or a later
        // stop().
        track = null
        try {
            if (current.playState != AudioTrack.PLAYSTATE_STOPPED) current.stop()
        } catch (e: IllegalStateException) {
            // the track could not be stopped; it is released below
        } finally {
            current.release()
        }
    }

    private companion object {
        /**
         * With this rate, ShortArray(SAMPLE_RATE_HZ) holds one second of mono audio.
         */
        const val SAMPLE_RATE_HZ = 8_000
        const val GAIN = 0.01f // ~ -40 dB
    }
}
