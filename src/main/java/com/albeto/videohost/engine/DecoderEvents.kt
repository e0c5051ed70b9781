package com.albeto.videohost.engine

/** Callbacks about a decoder's output. */
interface DecoderEvents {
    /** The output size is now [width]×[height]. */
    fun onOutputFormat(width: Int, height: Int)

    /** A frame was rendered to the input target's surface. */
    fun onPictureRendered()

    /** The decoder's output went idle. */
    fun onOutputIdle()

    /** A decoder output error; [detail] describes it. */
    fun onOutputError(detail: String)
}
