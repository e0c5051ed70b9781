package com.albeto.apphost.mic

/** A started-on-demand capture source yielding 16-bit mono PCM samples. */
public interface MicRecorder {
    /**
     * Check this before start; a recorder that failed to initialise cannot start.
     */
    public fun isInitialized(): Boolean

    /** Begin capturing. Throws if recording does not start. */
    public fun start()

    /**
     * Read up to [count] samples into [buffer] at [offset]. Returns the number of samples
     * read, or a negative error code.
     */
    public fun read(buffer: ShortArray, offset: Int, count: Int): Int
    public fun stop()
    /**
     * After release the recorder cannot be used again.
     */
    public fun release()
}
