/*
 * Turns inbound Android Auto messages into replies and host callbacks, and runs timed session
 * upkeep. Each complete message enters through onMessage, which stamps the inbound time, drops
 * traffic once an end is pending, and otherwise dispatches by channel: channel 0 goes to the
 * control handler, open requests to channelOpen, and everything else to a per-service handler
 * picked by the channel numbers in the config. A driver calls tick periodically to send keep-alive
 * pings, update the guidance tracker, consult the stale-picture and decoder-stall monitors, and
 * fire a delayed focus regain. Most public methods lock the engine, so handlers and ticks never
 * interleave. Once endRequest is set, it mutes dispatch, media acknowledgements, ticks and input.
 */
package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.AccessUnit
import com.albeto.aareceiver.AckTiming
import com.albeto.aareceiver.AnnexB
import com.albeto.aareceiver.CodecConfig
import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.InputInjector
import com.albeto.aareceiver.MonotonicClock
import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.ReceiverHost
import com.albeto.aareceiver.TouchAction
import com.albeto.aareceiver.TouchPointer
import com.albeto.aareceiver.wire.MessageOutput
import com.albeto.aareceiver.wire.MessageSink
import com.albeto.aareceiver.wire.ProtoException
import com.albeto.aareceiver.wire.ProtoReader
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The Android Auto protocol logic of the receiver. It answers control-channel
 * messages, drives the sensor, video, input, audio, microphone and navigation
 * channels, and runs the periodic monitors from [tick].
 *
 * It owns no threads; every timing decision is taken from [clock].
 */
class ProtocolEngine(
    private val config: ReceiverConfig,
    private val out: MessageOutput,
    private val host: ReceiverHost,
    private val clock: MonotonicClock = MonotonicClock.SYSTEM,
    /** Called once the discovery response has been sent (the session is live). */
    private val onRunning: () -> Unit = {},
) : MessageSink, InputInjector {

    /** A session end that takes effect at [deadlineNanos]. */
    class EndRequest(val reason: EndReason, val deadlineNanos: Long, val detail: String?)

    // Set on the first PING_RESPONSE and never cleared; keepAlive reads it to decide whether to
    // log unanswered pings, and it is volatile so it can be read without the lock.
    @Volatile var pingAnswered = false
        private set
    // Set only through endAt, which never replaces an existing value, except that onMessage pulls
    // a pending deadline to now when the phone's shutdown response arrives, keeping the reason and
    // detail.
    @Volatile var endRequest: EndRequest? = null
        private set

    private val timings = config.timings
    private val logger = host.logger
    private val sensorChannel = config.sensors.channel
    private val videoChannel = config.video.channel
    private val inputChannel = config.input.channel
    // Optional services that are not configured get NO_CHANNEL (-1), so dispatch and
    // acknowledgeIfMedia route to them only for channel -1.
    private val audioChannel = config.audioSink?.channel ?: NO_CHANNEL
    private val micChannel = config.microphone?.channel ?: NO_CHANNEL
    private val navChannel = config.navigation?.channel ?: NO_CHANNEL

    private val openChannels = HashSet<Int>()
    // Sensor types the phone has started; setNight reports only when type 10 is among them.
    private val startedSensors = HashSet<Int>()
    private var night = config.sensors.initialNight

    // Becomes true on the first discovery response and never resets; it gates pings, decides
    // whether requestEndLocked sends a shutdown request first, and backs isRunning.
    private var discoveryAnswered = false
    // Monotonic time of the last complete inbound message on any channel, handed to the
    // stale-picture monitor; 0 until a message arrives.
    private var lastInboundAt = 0L
    // Seeded at discovery, so the first ping waits a full interval.
    private var lastPingAt = 0L
    private var pingsSent = 0
    private var unansweredPingsNoted = false

    // Each epoch comes from field 1 of that channel's MEDIA_START, or 0, and is echoed in media
    // acks or microphone responses.
    private var videoEpoch = 0
    private var audioEpoch = 0
    private var micEpoch = 0
    private var videoStreamActive = false
    // Volatile because sendMicrophoneAudio reads micOpen without taking the lock.
    @Volatile private var inputOpen = false
    @Volatile private var micOpen = false

    // The tracker gets the guidance-end grace converted from ms to ns, and forwards each change it
    // reports to the host's navigation listener, when there is one.
    private val guidance = GuidanceTracker(timings.guidanceEndGraceMs * NANOS_PER_MS) { active ->
        host.navigationListener?.onGuidanceChanged(active)
    }
    // Fed compressed-input times by videoData and decoded-frame reports by reportFrameDecoded; the
    // stale monitor below is fed video-expected and video-arrival times. Both are asked for an
    // action only in tick.
    private val recovery = VideoRecoveryMonitor(config.videoRecovery)
    private val stale = StalePictureMonitor(config.stalePicture)
    // Once any guidance status has arrived, maneuvers and distances stop implying active guidance.
    private var navStatusSeen = false

    // Set when a redraw is prompted; the next video data logs the delay and clears it.
    private var redrawAskedAt: Long? = null
    // Due time of the projected-focus notice that ends a focus cycle; null when none is pending.
    private var focusRegainAt: Long? = null

    /** True once the discovery response is sent. */
    val isRunning: Boolean get() = synchronized(this) { discoveryAnswered }

    // --- MessageSink -------------------------------------------------------

    @Synchronized
    override fun onMessageStart(channel: Int, type: Int) {
        // With FIRST_FRAGMENT timing, media is acknowledged when its first fragment appears,
        // before the body is complete.
        if (config.ackTiming == AckTiming.FIRST_FRAGMENT) acknowledgeIfMedia(channel, type)
    }

    @Synchronized
    override fun onMessage(channel: Int, type: Int, message: ByteArray) {
        if (config.ackTiming == AckTiming.LAST_FRAGMENT) acknowledgeIfMedia(channel, type)
        // Stamped before the end check, so messages dropped during shutdown still count as inbound
        // activity.
        lastInboundAt = clock.nanoTime()
        // While an end is pending every message is dropped; only the control-channel shutdown
        // response changes anything, moving the deadline to now.
        endRequest?.let { pending ->
            if (channel == 0 && type == MessageType.SHUTDOWN_RESPONSE) {
                // The phone's shutdown response ends the session now.
                endRequest = EndRequest(pending.reason, clock.nanoTime(), pending.detail)
            }
            return
        }
        // Only ProtoException is caught: a malformed body costs that one message and the session
        // continues.
        try {
            dispatch(channel, type, message)
        } catch (e: ProtoException) {
            logger.event("channel $channel type $type: malformed body discarded (${e.message})")
        }
    }

    private fun dispatch(channel: Int, type: Int, message: ByteArray) {
        if (channel == 0) return control(type, message)

        // Open requests are handled on every service channel before the ignore rules below; types
        // 0x2 to 0x1a, 0xff and 0xffff are then dropped on all of them.
        if (type == MessageType.CHANNEL_OPEN_REQUEST) return channelOpen(channel)
        if (type in 0x2..0x1a) return // ignored on service channels
        if (type == 0xff || type == 0xffff) return

        // A channel matching no configured service is ignored without a log.
        when (channel) {
            sensorChannel -> sensor(type, message)
            videoChannel -> video(type, message)
            inputChannel -> input(type)
            audioChannel -> audio(type, message)
            micChannel -> microphone(type, message)
            navChannel -> navigation(type, message)
        }
    }

    private fun control(type: Int, message: ByteArray) {
        when (type) {
            MessageType.SERVICE_DISCOVERY_REQUEST -> {
                // Every discovery request is answered, but the ping clock and onRunning start only
                // on the first.
                send(0, MessageType.SERVICE_DISCOVERY_RESPONSE, Bodies.announcement(config))
                if (!discoveryAnswered) {
                    discoveryAnswered = true
                    lastPingAt = clock.nanoTime()
                    onRunning()
                }
            }
            MessageType.PING_REQUEST -> {
                // Field 1 of the request is echoed back; a missing field echoes 0.
                val stamp = fields(message)[1] ?: 0L
                send(0, MessageType.PING_RESPONSE, Bodies.pingResponse(stamp))
            }
            MessageType.PING_RESPONSE -> if (!pingAnswered) {
                pingAnswered = true
                logger.event("Android Auto answers pings")
            }
            MessageType.SHUTDOWN_REQUEST -> {
                send(0, MessageType.SHUTDOWN_RESPONSE, Bodies.EMPTY)
                // The end is scheduled peerShutdownLingerMs after the response is sent.
                endAt(EndReason.PEER_SHUTDOWN, timings.peerShutdownLingerMs,
                    "shutdown request from the phone")
            }
            // A response arriving with no end pending ends the session at once; one arriving while
            // an end is pending is handled earlier in onMessage.
            MessageType.SHUTDOWN_RESPONSE -> endAt(EndReason.PEER_SHUTDOWN, 0, "shutdown response from the phone")
            MessageType.NAV_FOCUS_REQUEST -> {
                // Navigation focus is always granted as projected; the requested value from field
                // 1, or 0, goes to the listener.
                send(0, MessageType.NAV_FOCUS_NOTIFICATION, Bodies.navigationFocus(NAV_FOCUS_PROJECTED))
                host.navigationListener?.onNavigationFocusRequested(
                    fields(message)[1]?.toInt() ?: 0)
            }
            MessageType.AUDIO_FOCUS_REQUEST -> {
                // Requested types 1, 2, 3 and 4 map to notification values 1, 2, 7 and 3; any
                // other request, or a missing field, gets no reply.
                val focus = when (fields(message)[1]?.toInt() ?: 0) {
                    1 -> 1
                    2 -> 2
                    3 -> 7
                    4 -> 3
                    else -> null
                }
                focus?.let { send(0, MessageType.AUDIO_FOCUS_NOTIFICATION, Bodies.audioFocus(it)) }
            }
        }
    }

    private fun channelOpen(channel: Int) {
        // Channels outside the announcement get no response at all.
        if (channel !in config.announcedChannels) {
            logger.event("open request for unannounced channel $channel ignored")
            return
        }
        send(channel, MessageType.CHANNEL_OPEN_RESPONSE, Bodies.status(Status.SUCCESS))
        openChannels.add(channel)
        if (channel == inputChannel) inputOpen = true
        // The driving status is reported right after the sensor channel opens, before any sensor
        // start request.
        if (channel == sensorChannel) {
            send(channel, MessageType.SENSOR_REPORT, Bodies.drivingStatus(config.sensors.drivingStatus))
        }
    }

    private fun sensor(type: Int, message: ByteArray) {
        if (type != MessageType.SENSOR_START_REQUEST) return
        // A start request without field 1 gets no response.
        val sensorType = fields(message)[1]?.toInt() ?: return
        if (sensorType !in config.sensors.types) {
            send(sensorChannel, MessageType.SENSOR_START_RESPONSE, Bodies.status(Status.INVALID_SENSOR))
            return
        }
        send(sensorChannel, MessageType.SENSOR_START_RESPONSE, Bodies.status(Status.SUCCESS))
        startedSensors.add(sensorType)
        // Starting sensor type 10 reports the current night state at once; setNight reports
        // changes for the same type.
        if (sensorType == 10) {
            send(sensorChannel, MessageType.SENSOR_REPORT, Bodies.night(night))
        }
    }

    private fun video(type: Int, message: ByteArray) {
        when (type) {
            MessageType.MEDIA_SETUP -> {
                // Setup answers with the media config and an unsolicited projected-focus notice,
                // then tells the stale monitor that video is due from now.
                send(videoChannel, MessageType.MEDIA_CONFIG, Bodies.mediaConfig(config.video.maxUnacknowledged))
                send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                    Bodies.videoFocus(FOCUS_PROJECTED, unsolicited = true))
                stale.onVideoExpected(clock.nanoTime())
            }
            MessageType.MEDIA_START -> {
                val fields = fields(message)
                // Field 1 becomes the epoch used in acks; field 2, or 0, goes to the sink with it.
                videoEpoch = fields[1]?.toInt() ?: 0
                videoStreamActive = true
                host.videoSink.onStreamStart(videoEpoch, fields[2]?.toInt() ?: 0)
            }
            MessageType.VIDEO_FOCUS_REQUEST -> {
                // The mode is read from field 2: projected is confirmed as a solicited notice,
                // native starts a session end, and anything else is only logged.
                when (fields(message)[2]?.toInt()) {
                    FOCUS_PROJECTED -> {
                        send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                            Bodies.videoFocus(FOCUS_PROJECTED, unsolicited = false))
                    }
                    FOCUS_NATIVE -> requestEndLocked(EndReason.USER_EXIT, "the user chose Exit")
                    else -> logger.event("video focus request with an unhandled mode ignored")
                }
            }
            MessageType.MEDIA_STOP -> {
                // The flag makes onStreamStop fire once per started stream; close shares it.
                if (videoStreamActive) {
                    videoStreamActive = false
                    host.videoSink.onStreamStop()
                }
            }
            // Types 0 and 1 carry media data, the same pair acknowledgeIfMedia acknowledges.
            0, 1 -> videoData(type, message)
        }
    }

    private fun videoData(type: Int, message: ByteArray) {
        val now = clock.nanoTime()
        recovery.onCompressedInput(now)
        stale.onVideo(now)

        // Report how long the picture took to return after a redraw request.
        redrawAskedAt?.let { askedAt ->
            redrawAskedAt = null
            logger.event("picture back ${(now - askedAt) / NANOS_PER_MS} ms after asking")
        }

        // A start code after the timestamp but not right after the type means an
        // access unit, the reverse means codec config; when both or neither are
        // present, the message type decides.
        val annexB = AnnexB.startCodeLengthAt(message, 10) > 0
        // Example: a type 1 message with a start code at byte 10 but none at byte 2 is still taken
        // as an access unit; with start codes at both offsets or neither, type 0 means access unit
        // and type 1 codec config.
        val plainH264 = AnnexB.startCodeLengthAt(message, 2) > 0
        val hasTimestamp = if (annexB != plainH264) annexB else type == 0

        if (hasTimestamp) {
            // Bytes 0 and 1 hold the type and bytes 2 to 9 the timestamp, so a shorter message
            // cannot carry both.
            if (message.size < 10) {
                logger.event("video data message too short for a timestamp discarded")
                return
            }
            // copyOfRange hands the sink its own array, separate from the message buffer.
            host.videoSink.onAccessUnit(AccessUnit(
                timestamp = Bodies.getLong(message, 2),
                data = message.copyOfRange(10, message.size),
                arrivalNanos = now))
        } else {
            // Codec config has no timestamp, so its payload starts right after the type.
            host.videoSink.onCodecConfig(CodecConfig(message.copyOfRange(2, message.size)))
        }
    }

    private fun audio(type: Int, message: ByteArray) {
        when (type) {
            // Audio setup is answered with the audio sink's window; the !! holds because
            // audioChannel is a real channel only when audioSink is configured.
            MessageType.MEDIA_START -> audioEpoch = fields(message)[1]?.toInt() ?: 0
            MessageType.MEDIA_SETUP -> send(
                audioChannel, MessageType.MEDIA_CONFIG, Bodies.mediaConfig(config.audioSink!!.maxUnacknowledged))
            // Type 1 carries no timestamp, type 0 a timestamp in bytes 2 to 9; type 0 messages
            // under 10 bytes are dropped.
            1 ->
                host.audioListener?.onAudioData(null, message.copyOfRange(2, message.size))
            0 -> if (message.size >= 10) {
                host.audioListener?.onAudioData(Bodies.getLong(message, 2), message.copyOfRange(10, message.size))
            }
        }
    }

    private fun microphone(type: Int, message: ByteArray) {
        when (type) {
            MessageType.MEDIA_START ->
                micEpoch = fields(message)[1]?.toInt() ?: 0
            MessageType.MIC_REQUEST -> {
                val fields = fields(message)
                // Field 1 non-zero opens the microphone and zero closes it; fields 2 and 3 select
                // echo and noise cancellation.
                if ((fields[1] ?: 0L) != 0L) {
                    if (!micOpen) {
                        // No host microphone, an open that returns false, or a thrown
                        // RuntimeException all leave micOpen false and answer INTERNAL_ERROR. An
                        // already open microphone is not reopened, so new cancellation flags have
                        // no effect.
                        micOpen = try {
                            host.microphone?.open(
                                echoCancellation = (fields[2] ?: 0L) != 0L,
                                noiseCancellation = (fields[3] ?: 0L) != 0L) == true
                        } catch (e: RuntimeException) {
                            logger.event("microphone could not be opened: ${e.javaClass.simpleName}")
                            false
                        }
                    }
                    val status = if (micOpen) Status.SUCCESS else Status.INTERNAL_ERROR
                    send(micChannel, MessageType.MIC_RESPONSE, Bodies.microphoneResponse(status, micEpoch))
                } else {
                    // Closing is always answered with SUCCESS, even if the host's close threw.
                    closeMicrophone()
                    send(micChannel, MessageType.MIC_RESPONSE,
                        Bodies.microphoneResponse(Status.SUCCESS, micEpoch))
                }
            }
        }
    }

    private fun input(type: Int) {
        // Every key binding request is accepted whatever keys it lists.
        if (type == MessageType.KEY_BINDING_REQUEST) {
            send(inputChannel, MessageType.KEY_BINDING_RESPONSE, Bodies.status(Status.SUCCESS))
        }
    }

    /**
     * Passes navigation status, maneuvers and distances to the navigation
     * listener and keeps the guidance tracker up to date.
     */
    private fun navigation(type: Int, message: ByteArray) {
        val listener = host.navigationListener
        val now = clock.nanoTime()
        when (type) {
            // Status values 1 and 3 mean active guidance; any other value, including a missing
            // field, counts as inactive at the current time.
            MessageType.NAV_GUIDANCE_STATUS -> {
                navStatusSeen = true
                when (fields(message)[1]?.toInt() ?: 0) {
                    1, 3 -> guidance.onActive()
                    else -> guidance.onInactive(now)
                }
            }
            MessageType.NAV_MANEUVER -> {
                // Classic messages are always decoded and delivered; the route-state and position
                // forms below deliver nothing when their decoder returns null.
                val detail = NavigationDecoder.classicManeuver(message, 2)
                impliedGuidance()
                listener?.onNextManeuver(detail)
            }
            MessageType.NAV_DISTANCE -> {
                val detail = NavigationDecoder.classicDistance(message, 2)
                impliedGuidance()
                listener?.onDistance(detail)
            }
            MessageType.NAV_ROUTE_STATE ->
                NavigationDecoder.routeStateManeuver(message, 2)?.let { detail ->
                    impliedGuidance()
                    listener?.onNextManeuver(detail)
                }
            MessageType.NAV_POSITION ->
                NavigationDecoder.positionDistance(message, 2)?.let { detail ->
                    impliedGuidance()
                    listener?.onDistance(detail)
                }
            MessageType.NAV_FEED_STARTED -> listener?.onNavigationFeed(true)
            // A stopped feed also counts as guidance ending.
            MessageType.NAV_FEED_STOPPED -> {
                guidance.onInactive(now)
                listener?.onNavigationFeed(false)
            }
        }
    }

    // Until a navigation status message has been seen, a maneuver or distance implies active guidance.
    private fun impliedGuidance() {
        if (!navStatusSeen) guidance.onActive()
    }

    private fun acknowledgeIfMedia(channel: Int, type: Int) {
        // Only data types 0 and 1 on the video or audio channel are acknowledged, and none once an
        // end is pending; microphone data gets no ack. Example: a video fragment while videoEpoch
        // is 3 gets mediaAck(3, 1).
        if (type != 0 && type != 1) return
        if (endRequest != null) return
        val epoch = when (channel) {
            videoChannel -> videoEpoch
            audioChannel -> audioEpoch
            else -> return
        }
        send(channel, MessageType.MEDIA_ACK, Bodies.mediaAck(epoch, 1))
    }

    // --- Periodic work -----------------------------------------------------

    @Synchronized
    fun tick() {
        // Once an end is pending, no ping, focus change or monitor action fires.
        if (endRequest != null) return
        val now = clock.nanoTime()

        // Completes a focus cycle by handing projected focus back once the gap has passed.
        focusRegainAt?.let {
            if (now >= it) {
                focusRegainAt = null
                send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                    Bodies.videoFocus(FOCUS_PROJECTED, unsolicited = true))
            }
        }

        guidance.tick(now)
        keepAlive(now)

        // The stale monitor gets both the current time and the last inbound time.
        when (stale.evaluate(now, lastInboundAt)) {
            StalePictureMonitor.Action.NONE -> Unit
            StalePictureMonitor.Action.ASK -> {
                logger.event("no picture for ${config.stalePicture.silenceMs / 1000} s " +
                    "— asking Android Auto to draw again")
                redrawAskedAt = now
                send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                    Bodies.videoFocus(FOCUS_PROJECTED, unsolicited = true))
            }
            // A cycle starts only when none is pending: native focus now, projected focus at now
            // plus focusCycleGapMs, so a 500 ms gap regains focus on the first tick at least 500
            // ms later.
            StalePictureMonitor.Action.FOCUS_CYCLE -> if (focusRegainAt == null) {
                logger.event("still no picture after asking — cycling the video focus")
                redrawAskedAt = now
                send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                    Bodies.videoFocus(FOCUS_NATIVE, unsolicited = false))
                focusRegainAt = now + timings.focusCycleGapMs * NANOS_PER_MS
            }
        }

        when (recovery.evaluate(now)) {
            VideoRecoveryMonitor.Action.NONE -> Unit
            VideoRecoveryMonitor.Action.FOCUS_CYCLE -> {
                logger.event("decoder stalled while video is arriving: focus cycle")
                send(videoChannel, MessageType.VIDEO_FOCUS_NOTIFICATION,
                    Bodies.videoFocus(FOCUS_NATIVE, unsolicited = false))
                // Unlike the stale path, this starts even if a cycle is pending, moving the regain
                // time later.
                focusRegainAt = now + timings.focusCycleGapMs * NANOS_PER_MS
            }
            VideoRecoveryMonitor.Action.END_SESSION ->
                requestEndLocked(EndReason.DECODER_STALLED, "video arriving but nothing decoded")
        }
    }

    private fun keepAlive(now: Long) {
        // Pinging is off for a zero or negative interval and waits for the discovery answer.
        if (timings.pingIntervalMs <= 0 || !discoveryAnswered) return
        if (now - lastPingAt < timings.pingIntervalMs * NANOS_PER_MS) return
        lastPingAt = now
        // Logged once, on the first interval where at least three pings have gone out unanswered,
        // so before the fourth ping is sent.
        if (!pingAnswered && !unansweredPingsNoted && pingsSent >= UNANSWERED_PINGS_NOTED) {
            unansweredPingsNoted = true
            logger.event("Android Auto did not answer the first pings — using the " +
                "${timings.idleLimitMs(false) / 1000} s silence limit")
        }
        // The ping stamp is the monotonic clock in microseconds; pingsSent counts only sends that
        // report success.
        if (send(0, MessageType.PING_REQUEST, Bodies.pingRequest(now / 1000))) pingsSent++
    }

    // --- Input ports -------------------------------------------------------

    /**
     * Switches the advertised day/night mode, sending a fresh sensor event if
     * the night sensor has been started.
     */
    @Synchronized
    fun setNight(value: Boolean) {
        if (value == night) return
        night = value
        // A changed value is still stored when it can't be sent, so a later start of sensor 10
        // reports it.
        if (10 in startedSensors && endRequest == null) {
            send(sensorChannel, MessageType.SENSOR_REPORT, Bodies.night(value))
        }
    }

    // --- Lifecycle ---------------------------------------------------------

    /** A frame actually left the decoder — evidence for the watchdog. */
    @Synchronized
    fun reportFrameDecoded() = recovery.onDecodedOutput()

    /** Ask for a timed end to the session. Once set it sticks — an end is never rescinded. */
    @Synchronized
    fun requestEnd(reason: EndReason, detail: String? = null) = requestEndLocked(reason, detail)

    private fun requestEndLocked(reason: EndReason, detail: String?) {
        // The first request wins. Before discovery the end is immediate; afterwards a shutdown
        // request goes out and the end waits localShutdownLingerMs.
        if (endRequest != null) return
        if (discoveryAnswered) {
            send(0, MessageType.SHUTDOWN_REQUEST, Bodies.shutdownRequest(SHUTDOWN_USER_SELECTION))
            endAt(reason, timings.localShutdownLingerMs, detail)
        } else {
            endAt(reason, 0, detail)
        }
    }

    private fun endAt(reason: EndReason, delayMs: Int, detail: String?) {
        if (endRequest != null) return
        // The Int delay times the Long constant gives a Long, so 2000 ms becomes now plus
        // 2,000,000,000 ns without overflow.
        endRequest = EndRequest(reason, clock.nanoTime() + delayMs * NANOS_PER_MS, detail)
    }

    /**
     * Sends one block of PCM as microphone data messages, split into chunks of
     * at most the configured size. Returns false when the microphone is not
     * open, the session is ending, or a send fails.
     */
    fun sendMicrophoneAudio(
        timestampMicros: Long,
        pcm: ByteArray,
        offset: Int = 0,
        length: Int = pcm.size - offset,
    ): Boolean {
        // Not synchronized: it reads micOpen and endRequest through their volatile fields and may
        // run while the engine is busy elsewhere.
        val mic = config.microphone ?: return false
        if (!micOpen || endRequest != null) return false
        require(offset >= 0 && length >= 0 && offset + length <= pcm.size) { "PCM range out of bounds" }
        // Example: 16-bit mono gives 2 bytes per frame; samples under 8 bits would give 0, which
        // max raises to 1.
        val bytesPerFrame = max(1, mic.bitsPerSample / 8 * mic.channelCount)
        var chunkTimestampMicros = timestampMicros
        var consumed = offset
        while (consumed < offset + length) {
            val chunk = min(mic.bytesPerMessage, offset + length - consumed)
            // trySend waits up to microphoneSendWaitMs; a failed chunk stops the block, and chunks
            // before it stay sent.
            if (!out.trySend(micChannel, 0,
                    Bodies.microphoneData(chunkTimestampMicros, pcm, consumed, chunk),
                    timings.microphoneSendWaitMs.toLong())) return false
            // Example: at 16 kHz, 16-bit mono, a 640-byte chunk is 320 frames, so the next
            // timestamp is 20,000 µs later; integer division drops any remainder.
            consumed += chunk
            // Advance the timestamp by the duration of this chunk.
            chunkTimestampMicros += 1_000_000L * (chunk / bytesPerFrame) / mic.sampleRate
        }
        return true
    }

    // --- InputInjector (public API; no-op until the input channel is open) --

    override fun sendKey(keyCode: Int, down: Boolean): Boolean =
        sendKeyAt(nowMicros(), keyCode, down)

    // The release is sent only if the press went through.
    override fun pressKey(keyCode: Int): Boolean =
        sendKeyAt(nowMicros(), keyCode, down = true) &&
            sendKeyAt(nowMicros(), keyCode, down = false)

    // Each step is its own event of +1 or -1, so -3 sends three events of -1; a failed event stops
    // the rest, and zero steps send nothing and return false.
    override fun rotate(steps: Int): Boolean {
        val direction = if (steps > 0) 1 else -1
        repeat(abs(steps)) {
            if (!rotateAt(nowMicros(), direction)) return false
        }
        return steps != 0
    }

    override fun sendTouch(
        action: TouchAction,
        pointers: List<TouchPointer>,
        actionIndex: Int,
    ): Boolean = sendTouchAt(nowMicros(), action, pointers, actionIndex)

    // Keys must be listed in the input config and the channel open with no end pending.
    @Synchronized
    fun sendKeyAt(timestampMicros: Long, keyCode: Int, down: Boolean): Boolean {
        // 65536 is the rotary code, sent only through rotateAt.
        if (!canInject() || keyCode == 65536 ||
            keyCode !in config.input.keyCodes) return false
        return send(inputChannel, MessageType.INPUT_REPORT,
            Bodies.keyEvent(timestampMicros, keyCode, down))
    }

    /** Sends a rotary event with the given delta. */
    fun rotateAt(timestampMicros: Long, delta: Int): Boolean {
        synchronized(this) {
            // Rotation is allowed only when the rotary code 65536 is listed in the configured key
            // codes.
            if (!canInject() || 65536 !in config.input.keyCodes) return false
            return send(inputChannel, MessageType.INPUT_REPORT,
                Bodies.relativeEvent(timestampMicros, 65536, delta))
        }
    }

    @Synchronized
    fun sendTouchAt(
        timestampMicros: Long,
        action: TouchAction,
        pointers: List<TouchPointer>,
        actionIndex: Int,
    ): Boolean {
        // Touch needs a configured touch screen, at least one pointer and an actionIndex inside
        // the pointer list.
        if (!canInject() || config.input.touchScreen == null) return false
        if (pointers.isEmpty() || actionIndex !in pointers.indices) return false
        return send(inputChannel, MessageType.INPUT_REPORT,
            Bodies.touchEvent(timestampMicros, pointers, actionIndex, action.code))
    }

    @Synchronized
    fun close() {
        // close releases the microphone, blocks injection, resets guidance and stops an active
        // stream; it leaves endRequest and the ping state as they are.
        closeMicrophone()
        inputOpen = false
        guidance.reset()
        if (videoStreamActive) {
            videoStreamActive = false
            host.videoSink.onStreamStop()
        }
    }

    // micOpen is cleared before the host's close, so a close that throws still leaves the engine
    // closed and is only logged.
    private fun closeMicrophone() {
        if (micOpen) {
            micOpen = false
            try {
                host.microphone?.close()
            } catch (e: RuntimeException) {
                logger.event("microphone close failed: ${e.javaClass.simpleName}")
            }
        }
    }

    // Shared gate for every injection path: the input channel must be open and no end pending.
    private fun canInject(): Boolean = inputOpen && endRequest == null

    private fun nowMicros(): Long = clock.nanoTime() / 1000L

    private fun send(channel: Int, type: Int, body: ByteArray): Boolean =
        out.send(channel, type, body)

    // Varints are read from byte 2 on, past the type; callers supply defaults with ?: for absent
    // fields.
    private fun fields(message: ByteArray) = ProtoReader.varints(message, 2)

    private companion object {
        const val NANOS_PER_MS = 1_000_000L
        const val NO_CHANNEL = -1

        // AA enum values this class emits or compares.
        const val FOCUS_PROJECTED = 1
        const val FOCUS_NATIVE = 2
        const val NAV_FOCUS_PROJECTED = 2
        const val SHUTDOWN_USER_SELECTION = 1
        const val UNANSWERED_PINGS_NOTED = 3
    }
}
