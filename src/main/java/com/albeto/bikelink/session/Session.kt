package com.albeto.bikelink.session

import com.albeto.bikelink.control.ClockQueryStyle
import com.albeto.bikelink.control.ControlFrameDecoder
import com.albeto.bikelink.control.ControlMessage
import com.albeto.bikelink.control.ControlType
import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.control.FramingException
import com.albeto.bikelink.identity.IdentityProfile
import com.albeto.bikelink.identity.IdentitySelector
import com.albeto.bikelink.json.JsonValue
import com.albeto.bikelink.media.CanvasRequest
import com.albeto.bikelink.media.MediaFrameDecoder
import com.albeto.bikelink.media.MediaMessage
import com.albeto.bikelink.media.MediaReplies
import com.albeto.bikelink.media.MediaType
import com.albeto.bikelink.media.TouchEvent
import com.albeto.bikelink.media.VideoFrameWire
import com.albeto.bikelink.model.DashCatalog
import com.albeto.bikelink.model.DashModel
import com.albeto.bikelink.util.Base64
import com.albeto.bikelink.video.FramePump
import com.albeto.bikelink.video.StreamParameters

/**
 * One dial-back of the dash: the links it opened and the protocol over them. [LinkEngine] owns
 * the lifecycle; the session only turns received bytes and ticks into [EngineAction]s.
 *
 * Control links: the dash sends CLIENT_INFO, which is matched against [DashCatalog] (falling back
 * to [LinkConfig.modelHint]) and answered with PHONE_INFO and the HUID signed by
 * [EngineDeps.signer] under the identity [IdentitySelector] picks for this dash. CHECK_SN confirms
 * that identity; a session that ends without it counts as unconfirmed.
 *
 * Media links: CANVAS, VERSION and EXTENDED_CONFIG are answered on their link; START_STREAM
 * configures [EngineDeps.frameSource]; every PULL_FRAME is answered with one access unit through a
 * [FramePump], written length-prefixed ([VideoFrameWire]) on the media-data link.
 */
class Session(
    private val config: LinkConfig,
    private val deps: EngineDeps,
    private val identities: IdentitySelector,
    private val startedMs: Long,
) {
    private class Link(val kind: LinkKind) {
        val control = ControlFrameDecoder(MAX_CONTROL_PAYLOAD)
        val media = MediaFrameDecoder()
    }

    private val t = config.timings
    private val links = LinkedHashMap<Int, Link>()
    private val pump = FramePump(config.maxFrameBacklog, config.maxAccessUnitBytes)

    /** A link was lost: the session waits [LinkTimings.teardownGraceMs] to be replaced, then ends. */
    var tearingDown = false
        private set

    /** The dash has pulled a frame of a configured stream. */
    var streaming = false
        private set

    /** A pull is unanswered; the engine then ticks at the frame-poll rate. */
    var pullWaiting = false
        private set

    private var ended = false
    private var teardownDeadline = 0L
    private var lastHeardMs = startedMs

    private var model: DashModel? = null
    private var dashKey: String? = null
    private var identity: IdentityProfile? = null
    private var confirmed = false

    private var canvas: CanvasRequest? = null
    private var parameters: StreamParameters? = null
    private var streamStartMs = 0L
    private var pullConnection = -1
    private var lastFrameSentMs = NEVER
    private var lastNewFrameMs = NEVER
    private var nextHeartbeatMs = 0L
    private var pulls = 0
    private var pullWindowStartMs = NEVER
    private var noVideoWarned = false
    private var stallWarned = false

    fun hasCapacity(kind: LinkKind): Boolean = links.values.count { it.kind == kind } < kind.capacity

    fun addLink(connection: Int, kind: LinkKind) {
        links[connection] = Link(kind)
    }

    fun owns(connection: Int): Boolean = connection in links

    @Throws(FramingException::class)
    fun onBytes(connection: Int, data: ByteArray, nowMs: Long, out: MutableList<EngineAction>) {
        val link = links[connection] ?: return
        lastHeardMs = nowMs
        if (link.kind == LinkKind.CONTROL) {
            link.control.feed(data, 0, data.size) { onControl(connection, it, out) }
        } else {
            link.media.feed(data) { onMedia(connection, it, nowMs, out) }
        }
    }

    /** True when no link is left, so the whole session is over. */
    fun onLinkClosed(connection: Int, nowMs: Long): Boolean {
        links.remove(connection)
        if (links.isEmpty()) return true
        if (!tearingDown) {
            tearingDown = true
            teardownDeadline = nowMs + t.teardownGraceMs
        }
        return false
    }

    /** Runs the session's timers; a non-null result ends the session. */
    fun tick(nowMs: Long, out: MutableList<EngineAction>): SessionEndReason? {
        if (tearingDown) return if (nowMs >= teardownDeadline) SessionEndReason.DASH_CLOSED else null
        if (!streaming && nowMs - startedMs >= t.negotiationTimeoutMs) return SessionEndReason.NEGOTIATION_TIMEOUT
        if (nowMs - lastHeardMs >= t.streamSilenceTimeoutMs) return SessionEndReason.STREAM_SILENT
        if (pullWaiting) serveFrame(nowMs, out)
        if (parameters == null) return null
        if (nowMs >= nextHeartbeatMs) {
            nextHeartbeatMs = nowMs + t.heartbeatIntervalMs
            firstLink(LinkKind.MEDIA_CONTROL)?.let { send(it, MediaMessage(MediaType.HEARTBEAT).encode(), out) }
        }
        // The watchdogs only speak while the dash is waiting for a frame: a dash that stops
        // pulling is not a source that stopped producing.
        if (pullWaiting && lastFrameSentMs == NEVER && !noVideoWarned && nowMs - streamStartMs >= t.noVideoWarningMs) {
            noVideoWarned = true
            warn(WarningKind.NO_VIDEO, "no frame from the source ${nowMs - streamStartMs} ms after the stream started", out)
        }
        if (pullWaiting && lastNewFrameMs != NEVER && !stallWarned && nowMs - lastNewFrameMs >= t.videoStallWarningMs) {
            stallWarned = true
            warn(WarningKind.VIDEO_STALL, "no new frame for ${nowMs - lastNewFrameMs} ms", out)
        }
        if (pullWindowStartMs != NEVER && nowMs - pullWindowStartMs >= t.pullRateReportMs) {
            out += EngineAction.Notify(LinkEvent.PullRate(pulls * 1000.0 / (nowMs - pullWindowStartMs)))
            pulls = 0
            pullWindowStartMs = nowMs
        }
        return null
    }

    /** Closes every link and settles the identity outcome; later calls do nothing. */
    fun end(reason: SessionEndReason, out: MutableList<EngineAction>) {
        if (ended) return
        ended = true
        tearingDown = true
        pullWaiting = false
        for (connection in links.keys) out += EngineAction.Close(connection)
        links.clear()
        if (parameters != null) deps.frameSource.stop()
        // A dash that never sent CHECK_SN did not accept the identity it was shown.
        val key = dashKey
        val used = identity
        if (key != null && used != null && !confirmed && reason != SessionEndReason.STOPPED) {
            identities.onUnconfirmed(key, used)
        }
    }

    private fun onControl(connection: Int, message: ControlMessage, out: MutableList<EngineAction>) {
        when (message.type) {
            ControlType.CLIENT_INFO -> {
                val raw = message.json()
                if (raw == null) warn(WarningKind.PROTOCOL_ERROR, "CLIENT_INFO is not a JSON object", out)
                else answerClientInfo(connection, DashInfo.from(raw), out)
            }
            ControlType.CHECK_SN -> {
                val key = dashKey
                val used = identity
                if (key != null && used != null && !confirmed) {
                    confirmed = true
                    identities.onConfirmed(key, used)
                }
                val serial = (message.json()?.get("serial") as? JsonValue.Str)?.value.orEmpty()
                out += EngineAction.Notify(LinkEvent.SerialReceived(serial))
                val query = when (config.clockQueryStyle) {
                    ClockQueryStyle.EMPTY -> ControlMessage(ControlType.CLOCK_QUERY)
                }
                send(connection, query.encode(), out)
            }
            // The dash's clock is only a sign of life here.
            ControlType.CLOCK_REPLY -> Unit
            else -> warn(WarningKind.PROTOCOL_ERROR, "unknown control message ${message.type}", out)
        }
    }

    private fun answerClientInfo(connection: Int, info: DashInfo, out: MutableList<EngineAction>) {
        // A second control link repeats CLIENT_INFO: it is answered again but identified once.
        val current = model ?: run {
            val found = DashCatalog.identify(info)
            val chosen = if (found.isUnknown) config.modelHint ?: found else found
            val key = info.huid ?: info.huName ?: DashCatalog.UNKNOWN_ID
            val profile = identities.choose(key)
            model = chosen
            dashKey = key
            identity = profile
            out += EngineAction.Notify(LinkEvent.DashIdentified(info, chosen, profile))
            chosen
        }
        val profile = identity!!
        val phone = config.phone
        val clock = deps.wallClock
        val phoneInfo = JsonValue.obj(
            "vendor" to phone.vendor,
            "model" to phone.model,
            "os" to phone.os,
            "uniqueId" to phone.uniqueId,
            "bluetoothName" to profile.bluetoothName,
            "appVersion" to profile.appVersionFingerPrint,
            "wantTouch" to config.wantTouch,
            "supportFunction" to current.extraFeatures,
            "videoFeatures" to current.videoFeatures,
            "epochMs" to clock.epochMillis(),
            "zone" to clock.zoneId(),
            "utcOffsetMs" to clock.utcOffsetMillis(),
        )
        send(connection, ControlMessage.of(ControlType.PHONE_INFO, phoneInfo).encode(), out)
        val huid = info.huid ?: return
        val signature = deps.signer.sign(huid.encodeToByteArray())
        if (signature == null) {
            warn(WarningKind.PROTOCOL_ERROR, "the HUID could not be signed", out)
            return
        }
        val answer = JsonValue.obj(
            "publicKey" to Base64.encode(deps.signer.publicKeyDer),
            "signature" to Base64.encode(signature),
        )
        send(connection, ControlMessage.of(ControlType.HUID_ANSWER, answer).encode(), out)
    }

    private fun onMedia(connection: Int, message: MediaMessage, nowMs: Long, out: MutableList<EngineAction>) {
        when (message.type) {
            MediaType.CANVAS -> {
                val request = CanvasRequest.parse(message.body)
                if (request == null) {
                    warn(WarningKind.PROTOCOL_ERROR, "unusable CANVAS request", out)
                    return
                }
                canvas = request
                reply(connection, message, request.reply().encode(), out)
            }
            MediaType.VERSION -> reply(connection, message, MediaReplies.VERSION, out)
            MediaType.EXTENDED_CONFIG -> reply(connection, message, MediaReplies.EXTENDED_CONFIG_OK, out)
            MediaType.START_STREAM, MediaType.ALT_START -> startStream(nowMs, out)
            MediaType.PULL_FRAME -> onPull(connection, nowMs, out)
            MediaType.HEARTBEAT -> Unit // lastHeardMs is already refreshed
            MediaType.TOUCH -> if (config.wantTouch) {
                TouchEvent.parse(message.body)?.let { out += EngineAction.Notify(LinkEvent.Touch(it)) }
            }
            else -> warn(WarningKind.PROTOCOL_ERROR, "unknown media message ${message.type}", out)
        }
    }

    private fun startStream(nowMs: Long, out: MutableList<EngineAction>) {
        val m = model ?: config.modelHint ?: DashCatalog.UNKNOWN
        // Without a CANVAS request the model's known canvas stands in for it.
        val request = canvas ?: m.canvas?.let { CanvasRequest(it.width, it.height, 0, 0, 0) }
        if (request == null) {
            warn(WarningKind.PROTOCOL_ERROR, "START_STREAM before any canvas", out)
            return
        }
        val size = request.reply()
        val tuning = m.tuning
        val next = StreamParameters(
            canvasWidth = request.width,
            canvasHeight = request.height,
            width = size.streamWidth,
            height = size.streamHeight,
            // The dash may ask for fewer frames than the model's tuning, never more.
            frameRate = request.frameRate.takeIf { it > 0 }?.coerceAtMost(tuning.frameRate) ?: tuning.frameRate,
            bitrateBps = tuning.bitrateBps,
            keyFrameIntervalSeconds = tuning.keyFrameIntervalSeconds,
            profile = tuning.profile,
            topInsetPx = m.topInsetPx,
        )
        if (next != parameters) {
            parameters = next
            deps.frameSource.configure(next)
            out += EngineAction.Notify(LinkEvent.StreamConfigured(next))
        }
        // A (re)start serves from a fresh key frame.
        pump.restart()
        deps.frameSource.requestKeyFrame()
        streamStartMs = nowMs
        nextHeartbeatMs = nowMs + t.heartbeatInitialDelayMs
        lastFrameSentMs = NEVER
        lastNewFrameMs = NEVER
        noVideoWarned = false
        stallWarned = false
    }

    private fun onPull(connection: Int, nowMs: Long, out: MutableList<EngineAction>) {
        if (parameters == null) {
            warn(WarningKind.PROTOCOL_ERROR, "PULL_FRAME before START_STREAM", out)
            return
        }
        streaming = true
        pulls++
        if (pullWindowStartMs == NEVER) pullWindowStartMs = nowMs
        pullConnection = connection
        pullWaiting = true
        serveFrame(nowMs, out)
    }

    /** Answers a waiting pull with the next frame, or the last one again after [LinkTimings.idleFrameResendMs]. */
    private fun serveFrame(nowMs: Long, out: MutableList<EngineAction>) {
        // Bounded, so a source that always has a frame cannot hold the engine thread.
        for (i in 0 until config.maxFrameBacklog) pump.offer(deps.frameSource.poll() ?: break)
        val next = pump.take()
        val frame = next ?: pump.lastTaken?.takeIf { nowMs - lastFrameSentMs >= t.idleFrameResendMs } ?: return
        if (next != null) {
            lastNewFrameMs = nowMs
            stallWarned = false
        }
        val target = firstLink(LinkKind.MEDIA_DATA) ?: pullConnection
        send(target, VideoFrameWire.encode(frame.accessUnit), out)
        lastFrameSentMs = nowMs
        pullWaiting = false
    }

    private fun reply(connection: Int, request: MediaMessage, body: ByteArray, out: MutableList<EngineAction>) {
        send(connection, MediaMessage(request.type, body, request.token).encode(), out)
    }

    private fun firstLink(kind: LinkKind): Int? = links.entries.firstOrNull { it.value.kind == kind }?.key

    private fun send(connection: Int, data: ByteArray, out: MutableList<EngineAction>) {
        out += EngineAction.Send(connection, data)
    }

    private fun warn(kind: WarningKind, detail: String, out: MutableList<EngineAction>) {
        out += EngineAction.Notify(LinkEvent.Warning(kind, detail))
    }

    private companion object {
        const val NEVER = Long.MIN_VALUE
        // The same bound the probe applies to a reply.
        const val MAX_CONTROL_PAYLOAD = 65_536
    }
}
