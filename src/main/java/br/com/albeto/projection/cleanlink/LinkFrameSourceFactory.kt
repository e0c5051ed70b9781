package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.video.StreamParameters
import java.util.concurrent.Executor

/** Supplies the frame source for a link. */
fun interface LinkFrameSourceFactory {

    /**
     * Creates a frame source that runs its configuration on [worker], tells
     * [onCanvas] of each new set of stream parameters and reads time from [nowMs].
     */
    fun create(
        worker: Executor,
        onCanvas: (StreamParameters) -> Unit,
        nowMs: () -> Long,
    ): LinkFrameSource
}
