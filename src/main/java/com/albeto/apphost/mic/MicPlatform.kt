package com.albeto.apphost.mic

/** Every Android dependency the microphone needs, behind one seam ([AndroidMicPlatform]). */
public interface MicPlatform {
    public fun hasRecordPermission(): Boolean

    /**
     * A VOICE_RECOGNITION 16 kHz mono 16-bit recorder; not started yet. The requested noise and
     * echo cancellation run on it where the device has them.
     */
    public fun createRecorder(minBufferBytes: Int, noiseCancellation: Boolean, echoCancellation: Boolean): MicRecorder
    /**
     * True only if a Bluetooth SCO route was set up; pair it with clearRouting.
     */
    public fun routeToBluetoothHeadset(): Boolean
    /**
     * Does nothing when this instance set no route.
     */
    public fun clearRouting()

    /** `SystemClock.elapsedRealtimeNanos()` in production. */
    public fun nanoTime(): Long
}
