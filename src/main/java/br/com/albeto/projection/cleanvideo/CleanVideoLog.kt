/*
 * Turns video host setup results and host events into fixed log text, each line opening with a
 * section prefix followed by the values passed in. Nothing is kept between calls, so every
 * function can be called from any thread in any order. The line function covers every event
 * through an exhaustive when, and returns null for the events that write nothing: DecoderRate
 * always, KeyFrameRequested unless the host asked, and StreamSettingsKept unless other values
 * differ. Enum fields print as their constant names in lower case, and kbps figures come from bits
 * per second by integer division.
 */
package br.com.albeto.projection.cleanvideo

import com.albeto.videohost.KeyFrameRequestSource
import com.albeto.videohost.VideoHostEvent
import java.util.Locale

/**
 * The fixed wording and prefixes of the clean-host log, in one place.
 */
object CleanVideoLog {

    /**
     * Prefix of the video lines; [line] uses it for the lines that do
     * not belong to a section.
     */
    const val VIDEO = "[VIDEO]"

    /** Section prefix of the GL compositor's lines. */
    const val COMPOSITOR = "[COMPOSITOR]"

    /** Section prefix of the overlay pipeline's lines. */
    const val OVERLAY = "[OVERLAY]"

    /**
     * The reason is put between parentheses exactly as given, so a blank reason still leaves the
     * empty parentheses in the line.
     */
    fun setupFailed(why: String): String =
        "$VIDEO video host could not be set up ($why) — the projection cannot start"

    /**
     * The quality is formatted to one decimal with Locale.US, so 2.0 prints as "x2.0" with a dot
     * on every device and never as "x2,0".
     */
    fun started(
        codedW: Int,
        codedH: Int,
        windowW: Int,
        windowH: Int,
        fit: String,
        frameCap: Int,
        quality: Double,
    ): String =
        "$VIDEO clean video host started: Android Auto ${codedW}x$codedH," +
            " window ${windowW}x$windowH, $fit, $frameCap fps cap," +
            " bit rate x${"%.1f".format(Locale.US, quality)}"

    /**
     * The trailing if is a single expression that forms the last operand of the concatenation. For
     * example, canvas(800, 480, 800, 480, 30, 4000, 120) ends "30 fps 4000 kbps, column of 120 px
     * beside Android Auto". Any columnPx of zero or less takes the whole-width wording instead.
     */
    fun canvas(
        canvasW: Int,
        canvasH: Int,
        streamW: Int,
        streamH: Int,
        fps: Int,
        kbps: Int,
        columnPx: Int,
    ): String =
        "$VIDEO dash canvas ${canvasW}x$canvasH -> stream ${streamW}x$streamH" +
            " $fps fps $kbps kbps, " +
            if (columnPx > 0) "column of $columnPx px beside Android Auto"
            else "Android Auto on the whole width"

    /**
     * The log line for [event], or null for the events that are not
     * logged. Every host event lands here; a new one does not compile
     * until it has a case.
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun line(event: VideoHostEvent): String? = when (event) {
        // Events that carry no data are matched by equality without is, while the is branches read
        // the fields of their event.
        VideoHostEvent.CompositorReady ->
            "$COMPOSITOR ready"
        is VideoHostEvent.CompositorFailed ->
            "$COMPOSITOR could not start: ${event.detail}"
        is VideoHostEvent.OutputAttached ->
            "$COMPOSITOR drawing to the encoder, canvas ${event.width}x${event.height}"
        // This is the normal detach; the next case covers a GL thread that did not confirm the
        // detach in time.
        VideoHostEvent.OutputDetached ->
            "$COMPOSITOR encoder output detached"
        VideoHostEvent.OutputDetachTimedOut ->
            "$COMPOSITOR the GL thread did not confirm the encoder detach in time"
        // The 1 frame/s in this text is fixed wording and is not read from the event.
        VideoHostEvent.FirstIdleFrame ->
            "$COMPOSITOR nothing from Android Auto yet: the dash gets our column on a dark canvas, 1 frame/s"
        is VideoHostEvent.OverlayDisabled ->
            "$OVERLAY drawing our column failed, it stays off for this session: ${event.detail}"
        is VideoHostEvent.RenderFailure ->
            "$COMPOSITOR ${event.kind.name.lowercase()} failed (${event.count}x): ${event.detail}"
        is VideoHostEvent.ShutdownTimedOut ->
            "$VIDEO the ${event.thread.name.lowercase()} thread did not stop in time"
        is VideoHostEvent.ThreadFailure ->
            "$VIDEO unexpected error on the ${event.thread.name.lowercase()} thread" +
                " (${event.count}x): ${event.detail}"
        // Written once the host has stopped, after any ShutdownTimedOut or ThreadFailure lines for
        // its threads.
        VideoHostEvent.Stopped ->
            "$VIDEO clean video host stopped"
        is VideoHostEvent.CallIgnored ->
            "$VIDEO ${event.call} ignored: ${event.reason}"
        is VideoHostEvent.StreamStarted ->
            "$VIDEO Android Auto video stream started (connection ${event.epoch}, config ${event.configIndex})"
        // This ends the Android Auto input stream only; LinkStopped further down has its own line
        // for the end of the dash stream.
        VideoHostEvent.StreamStopped ->
            "$VIDEO Android Auto video stream stopped"
        is VideoHostEvent.ParameterSetsRejected ->
            "$VIDEO decoder: parameter sets rejected: ${event.detail}"
        is VideoHostEvent.DecoderStarted ->
            "$VIDEO decoder started ${event.width}x${event.height}"
        // This case logs the first decoded picture, while DecoderRate on the next line returns
        // null, so decoder rate reports never reach the log.
        VideoHostEvent.DecoderFirstPicture ->
            "$VIDEO decoder: first picture"
        is VideoHostEvent.DecoderRate -> null
        is VideoHostEvent.DecoderPictureSize ->
            "$VIDEO decoder picture ${event.width}x${event.height} (from ${event.source.name.lowercase()})"
        is VideoHostEvent.DecoderStartFailed ->
            "$VIDEO decoder start failed (${event.consecutiveFailures} in a row)," +
                " next try in ${event.retryAfterMs} ms: ${event.detail}"
        is VideoHostEvent.DecoderTrouble ->
            "$VIDEO decoder trouble (${event.reason.name.lowercase()}):" +
                " a new decoder starts with the next picture"
        // The text says the stall was left alone, so no decoder restart follows this event, unlike
        // the DecoderTrouble line above it.
        VideoHostEvent.DecoderStallSuppressed ->
            "$VIDEO decoder shows nothing, but the bike is gone: left alone"
        is VideoHostEvent.DecoderCodecError ->
            "$VIDEO decoder error on its ${event.side.name.lowercase()}" +
                " (${event.count}x): ${event.detail}"
        is VideoHostEvent.AccessUnitsDropped ->
            "$VIDEO ${event.count} picture(s) from Android Auto not decoded:" +
                " ${event.reason.name.lowercase()}"
        is VideoHostEvent.AccessUnitTooLarge ->
            "$VIDEO a picture of ${event.sizeBytes} bytes does not fit the decoder input: skipped"
        is VideoHostEvent.EncoderCreated ->
            "$VIDEO encoder created ${event.width}x${event.height}" +
                " ${event.frameRate} fps ${event.bitrateBps / 1000} kbps" +
                " (${event.configured.name.lowercase()}) ${event.outputFormat}"
        is VideoHostEvent.EncoderCreationFailed ->
            "$VIDEO encoder could not be created: ${event.detail}"
        is VideoHostEvent.EncoderRetryScheduled ->
            "$VIDEO encoder: retry ${event.attempt} in ${event.delayMs} ms"
        is VideoHostEvent.EncoderParameterSets ->
            "$VIDEO encoder parameter sets ready (${event.sizeBytes} bytes)"
        is VideoHostEvent.StreamAttached ->
            "$VIDEO dash stream starts with a key frame (${event.cause.name.lowercase()})"
        is VideoHostEvent.KeyFrameRequested ->
            if (event.source == KeyFrameRequestSource.HOST) "$VIDEO key frame requested" else null
        is VideoHostEvent.EncoderFailed ->
            "$VIDEO encoder failed: ${event.detail}"
        is VideoHostEvent.EncoderRecreationOrdered ->
            "$VIDEO recreating the encoder: ${event.reason}"
        is VideoHostEvent.EncoderRecreationDelayed ->
            "$VIDEO encoder recreation waits ${event.delayMs} ms (not more often than every 3 s)"
        is VideoHostEvent.EncoderRecreated ->
            "$VIDEO encoder recreated: ${event.reason}"
        is VideoHostEvent.EncoderRecreationFailed ->
            "$VIDEO encoder recreation failed: ${event.detail}"
        is VideoHostEvent.StreamSizeChanged ->
            "$VIDEO dash stream size ${event.oldWidth}x${event.oldHeight} ->" +
                " ${event.newWidth}x${event.newHeight}: new encoder"
        is VideoHostEvent.StreamSettingsKept ->
            if (event.otherValuesDiffer) "$VIDEO same stream size: the running encoder keeps its rates until it is recreated" else null
        is VideoHostEvent.ConfigureRejected ->
            "$VIDEO stream ${event.width}x${event.height} ${event.frameRate} fps" +
                " ${event.bitrateBps / 1000} kbps rejected: no encoder for it"
        is VideoHostEvent.EncodedQueueOverflow ->
            "$VIDEO nobody is pulling: ${event.discardedTotal} encoded picture(s) discarded so far"
        // This case has no fields, so the line cannot say which frame was dropped; only the
        // request for another key frame is reported.
        VideoHostEvent.KeyFrameWithoutParameterSets ->
            "$VIDEO key frame without parameter sets dropped: asking for another"
        // In the BitrateChanged line that follows, bitrateBps / 1000 truncates rather than rounds,
        // so 2_499_999 bps prints as 2499 kbps. EncoderCreated and ConfigureRejected divide the
        // same way.
        VideoHostEvent.LinkStopped ->
            "$VIDEO dash stream ended"
        is VideoHostEvent.BitrateChanged ->
            "$VIDEO encoder bit rate now ${event.bitrateBps / 1000} kbps"
    }
}
