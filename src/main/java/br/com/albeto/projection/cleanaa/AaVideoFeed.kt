package br.com.albeto.projection.cleanaa

import com.albeto.aareceiver.VideoSink

/**
 * The clean session's video surface, seen from the fragment: a sink
 * that can be started, closed, and asked how long it has gone without
 * input or picture.
 */
interface AaVideoFeed : VideoSink {
    fun start()
    /** Re-anchors the silence clocks. */
    fun resetClocks()
    /**
     * Both are in milliseconds, counted from the clocks that resetClocks re-anchors.
     */
    fun msWithoutInput(): Long
    fun msWithoutPicture(): Long
    fun close()
}
