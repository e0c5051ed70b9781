package com.albeto.videohost

/**
 * Events the video host reports to its observers.
 */
sealed interface VideoHostEvent {

    /** The host stopped. */
    data object Stopped : VideoHostEvent

    /** The link stopped. */
    data object LinkStopped : VideoHostEvent

    /** A call was ignored; [reason] says why. */
    data class CallIgnored(val call: String, val reason: String) : VideoHostEvent

    /** An output of [width] x [height] was attached. */
    data class OutputAttached(val width: Int, val height: Int) : VideoHostEvent

    /** [count] access units were dropped for [reason]. */
    data class AccessUnitsDropped(val reason: DropReason, val count: Int) : VideoHostEvent

    /** The output was detached. */
    data object OutputDetached : VideoHostEvent

    /** Detaching the output timed out. */
    data object OutputDetachTimedOut : VideoHostEvent

    /** The encoder bitrate changed. */
    data class BitrateChanged(val bitrateBps: Int) : VideoHostEvent

    /** The encoder was recreated; [reason] says why. */
    data class EncoderRecreated(val reason: String) : VideoHostEvent

    /**
     * An encoder was created with these settings. [configured] is the configuration level
     * reached and [outputFormat] describes the encoder's output format.
     */
    data class EncoderCreated(
        val width: Int,
        val height: Int,
        val frameRate: Int,
        val bitrateBps: Int,
        val configured: EncoderConfigLevel,
        val outputFormat: String,
    ) : VideoHostEvent

    /** Creating the encoder failed. */
    data class EncoderCreationFailed(val detail: String) : VideoHostEvent

    /** The encoder failed. */
    data class EncoderFailed(val detail: String) : VideoHostEvent

    /** The first idle frame was produced. */
    data object FirstIdleFrame : VideoHostEvent

    /** The encoder emitted parameter sets of [sizeBytes] bytes. */
    data class EncoderParameterSets(val sizeBytes: Int) : VideoHostEvent

    /** The decoder started at [width] x [height]. */
    data class DecoderStarted(val width: Int, val height: Int) : VideoHostEvent

    /** The decoder produced its first picture. */
    data object DecoderFirstPicture : VideoHostEvent

    /** Decoded picture size; [source] says where it came from. */
    data class DecoderPictureSize(val width: Int, val height: Int, val source: PictureSizeSource) :
        VideoHostEvent

    /** Decoded pictures per second. */
    data class DecoderRate(val picturesPerSecond: Double) : VideoHostEvent

    /** A decoder stall report was suppressed. */
    data object DecoderStallSuppressed : VideoHostEvent

    /** Starting the decoder failed; a retry follows after [retryAfterMs]. */
    data class DecoderStartFailed(
        val consecutiveFailures: Int,
        val retryAfterMs: Long,
        val detail: String,
    ) : VideoHostEvent

    /** The decoder is in trouble; [reason] says why. */
    data class DecoderTrouble(
        val reason: DecoderTroubleReason,
        val consecutiveStartFailures: Int = 0,
    ) : VideoHostEvent

    /** [count] codec errors were reported on [side]. */
    data class DecoderCodecError(
        val side: CodecSide,
        val count: Int,
        val detail: String,
    ) : VideoHostEvent

    /** The compositor is ready. */
    data object CompositorReady : VideoHostEvent

    /** The compositor failed. */
    data class CompositorFailed(val detail: String) : VideoHostEvent

    /** Rendering failed [count] times with a failure of [kind]. */
    data class RenderFailure(
        val kind: RenderFailureKind,
        val count: Int,
        val detail: String,
    ) : VideoHostEvent

    /** The overlay was disabled. */
    data class OverlayDisabled(val detail: String) : VideoHostEvent

    /** The encoded queue overflowed; [discardedTotal] counts all discarded units so far. */
    data class EncodedQueueOverflow(val discardedTotal: Long) : VideoHostEvent

    /** An access unit of [sizeBytes] bytes was too large. */
    data class AccessUnitTooLarge(val sizeBytes: Int) : VideoHostEvent

    /** Codec parameter-set data was rejected. */
    data class ParameterSetsRejected(val detail: String) : VideoHostEvent

    /** A key frame was requested from the encoder. */
    data class KeyFrameRequested(val source: KeyFrameRequestSource) : VideoHostEvent

    /** A key frame came without parameter sets. */
    data object KeyFrameWithoutParameterSets : VideoHostEvent

    /** A stream was attached; [cause] says why. */
    data class StreamAttached(val cause: AttachCause) : VideoHostEvent

    /** A stream started with [epoch] and [configIndex]. */
    data class StreamStarted(val epoch: Int, val configIndex: Int) :
        VideoHostEvent

    /** The stream stopped. */
    data object StreamStopped : VideoHostEvent

    /** The stream size changed. */
    data class StreamSizeChanged(
        val oldWidth: Int,
        val oldHeight: Int,
        val newWidth: Int,
        val newHeight: Int,
    ) : VideoHostEvent

    /** The stream settings were kept; [otherValuesDiffer] tells whether other values differ. */
    data class StreamSettingsKept(
        val otherValuesDiffer: Boolean,
    ) : VideoHostEvent

    /** A configuration was rejected. */
    data class ConfigureRejected(
        val width: Int,
        val height: Int,
        val frameRate: Int,
        val bitrateBps: Int,
    ) : VideoHostEvent

    /** Shutting down [thread] timed out. */
    data class ShutdownTimedOut(val thread: ModuleThread) : VideoHostEvent

    /** A failure on a module-owned worker thread. */
    data class ThreadFailure(
        val thread: ModuleThread,
        val count: Int,
        val detail: String,
    ) : VideoHostEvent

    /** An encoder recreation was ordered; [reason] says why. */
    data class EncoderRecreationOrdered(val reason: String) : VideoHostEvent

    /** An encoder recreation was delayed by [delayMs]. */
    data class EncoderRecreationDelayed(val delayMs: Long) : VideoHostEvent

    /** An encoder recreation failed. */
    data class EncoderRecreationFailed(val detail: String) : VideoHostEvent

    /** Encoder retry [attempt] was scheduled after [delayMs]. */
    data class EncoderRetryScheduled(val attempt: Int, val delayMs: Long) : VideoHostEvent
}
