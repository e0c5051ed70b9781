/*
 * Builds microphone capture and input routing for the core. createRecorder sizes and creates a 16
 * kHz mono recorder, attaches any requested session effects, and returns an adapter that owns both
 * until release. routeToBluetoothHeadset and clearRouting are paired through the scoStarted and
 * deviceSelected flags, so clearing undoes only what a routing call actually did. Those flags live
 * on this instance, so routing and clearing must go through the same object.
 */
package com.albeto.apphost.mic

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.SystemClock

/**
 * Android implementation of [MicPlatform]. Wraps [AudioRecord] (VOICE_RECOGNITION source)
 * and the communication-device routing APIs, falling back to the legacy SCO route below
 * API 31.
 */
class AndroidMicPlatform(private val context: Context) : MicPlatform {
    private val audio: AudioManager = context.getSystemService(AudioManager::class.java)!!
    /**
     * Set only by the pre-API-31 path; tells clearRouting whether stopBluetoothSco is owed.
     */
    private var scoStarted = false
    /**
     * Holds setCommunicationDevice's result on API 31+, so a selection that failed is never
     * cleared.
     */
    private var deviceSelected = false

    override fun hasRecordPermission() =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    override fun createRecorder(minBufferBytes: Int, noiseCancellation: Boolean, echoCancellation: Boolean): MicRecorder {
        // The buffer is the larger of the platform minimum and the caller's floor, e.g. 1280
        // against 2560 gives 2560; a negative error from getMinBufferSize also falls back to the
        // floor.
        val native = AudioRecord.getMinBufferSize(
            MicFormat.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MicFormat.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            native.coerceAtLeast(minBufferBytes),
        )
        // The effects attach to the recorder's session; create gives null where the device has none.
        val effects = listOfNotNull(
            if (noiseCancellation) NoiseSuppressor.create(recorder.audioSessionId) else null,
            if (echoCancellation) AcousticEchoCanceler.create(recorder.audioSessionId) else null,
        )
        effects.forEach { it.enabled = true }
        return object : MicRecorder {
            override fun isInitialized() = recorder.state == AudioRecord.STATE_INITIALIZED
            override fun start() {
                recorder.startRecording()
                // startRecording can return without recording; this check turns that into an
                // exception for the caller.
                check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    "recording did not start"
                }
            }
            // Negative results are the platform's error codes, passed through unchanged.
            override fun read(buffer: ShortArray, offset: Int, count: Int) =
                recorder.read(buffer, offset, count)

            override fun stop() {
                // AudioRecord.stop throws on an uninitialized recorder, hence the guard.
                if (recorder.state == AudioRecord.STATE_INITIALIZED) recorder.stop()
            }

            override fun release() {
                // The effects are bound to the recorder's session and are released before it.
                effects.forEach { it.release() }
                recorder.release()
            }
        }
    }

    override fun routeToBluetoothHeadset(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only the first listed SCO device is tried; with none, false is returned and routing
            // is unchanged.
            val device = audio.availableCommunicationDevices
                .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                ?: return false
            deviceSelected = audio.setCommunicationDevice(device)
            return deviceSelected
        }
        @Suppress("DEPRECATION") // below-API-31 fallback has no replacement
        for (device in audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) continue
            @Suppress("DEPRECATION")
            if (audio.isBluetoothScoAvailableOffCall) {
                @Suppress("DEPRECATION")
                audio.startBluetoothSco()
                scoStarted = true
                return true
            }
            break
        }
        return false
    }

    override fun clearRouting() {
        // Branches by API level the same way routing does, so each path undoes only its own route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (deviceSelected) audio.clearCommunicationDevice()
            deviceSelected = false
        } else {
            if (scoStarted) {
                scoStarted = false
                @Suppress("DEPRECATION")
                audio.stopBluetoothSco()
            }
        }
    }

    /**
     * Boot-relative clock that keeps counting through deep sleep.
     */
    override fun nanoTime() = SystemClock.elapsedRealtimeNanos()
}
