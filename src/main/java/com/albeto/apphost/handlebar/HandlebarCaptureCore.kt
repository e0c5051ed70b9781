package com.albeto.apphost.handlebar

import com.albeto.apphost.time.Cancellable
import com.albeto.apphost.time.Scheduler

/**
 * Keeps the handlebar media keys captured. Owns the capture lifecycle and
 * every timer; reacts to media keys, transport commands, audio-focus
 * changes and player activity; reaches the session, audio, focus,
 * bluetooth, playback and clock only through [CapturePlatform] and
 * [Scheduler].
 */
class HandlebarCaptureCore(
    private val platform: CapturePlatform,
    private val scheduler: Scheduler,
    private val host: CaptureHost,
    private val style: CaptureStyle = CaptureStyle.CALM,
    private val timings: CaptureTimings = CaptureTimings(),
    private val listener: (CaptureEvent) -> Unit,
) {
    /** True while capturing. */
    val isCapturing: Boolean get() = capturing

    /** Time of the last accepted command. */
    var lastKeyAtMs: Long? = null
        private set

    private var started = false
    private var shutDown = false
    private var capturing = false
    private var captureWanted = false
    private var sessionCreated = false
    private var focusRequested = false

    /** While true the session is held inactive (re-announce or reclaim
        gap): refreshes skip re-activating it. */
    private var inactiveGap = false
    private var tick = 0

    private val calm = CalmRule(timings)
    private val reclaims = ReclaimRule(timings)

    private var keepAliveTimer: Cancellable? = null
    private var reannounceTimer: Cancellable? = null
    private var restartTimer: Cancellable? = null
    private var reReadTimer: Cancellable? = null
    private var reclaimTimer: Cancellable? = null
    private var gapTimer: Cancellable? = null
    private var bluetoothWatch: Cancellable? = null
    private var playbackWatch: Cancellable? = null

    /**
     * Call once the owner is set up: creates the session, watches for
     * bluetooth turning on and, when [captureEnabled], starts capturing.
     */
    fun start(captureEnabled: Boolean = true) {
        // Repeated calls are ignored, and a shutdown before start blocks it for good.
        if (started || shutDown) return
        started = true
        // This overwrites any preference recorded earlier by setCaptureEnabled.
        captureWanted = captureEnabled

        // If create throws, sessionCreated stays false: tryEnable never enables and shutdown skips
        // release.
        sessionCreated = call("session.create") { platform.session.create() }

        bluetoothWatch = query("bluetooth.watch") {
            platform.bluetooth.watchTurnedOn { onBluetoothTurnedOn() }
        }

        if (captureWanted) tryEnable()

        // Calm style watches player activity to notice other players starting.
        if (style == CaptureStyle.CALM && !shutDown) {
            playbackWatch =
                query("playback.watch") { platform.playback.watch { onPlaybackChanged() } }
        }
    }

    /**
     * Apply the capture preference: enabling tries to start capturing,
     * disabling tears capture down. Before [start] only the preference is
     * recorded; after [shutdown] it is ignored.
     */
    fun setCaptureEnabled(enabled: Boolean) {
        if (shutDown) return
        captureWanted = enabled
        // Before start only the preference is kept, but start replaces it with its own argument.
        if (!started) return
        if (enabled) {
            tryEnable()
        } else if (capturing) {
            disable()
        }
    }

    /**
     * Release everything: tear down capture, drop the session, stop the
     * watches. Terminal — the core can't restart.
     */
    fun shutdown() {
        if (shutDown) return
        shutDown = true
        // Disable already deactivates the session. Otherwise a created session is deactivated here
        // before it is released.
        if (capturing) {
            disable()
        } else if (sessionCreated) {
            call("session.setActive") { platform.session.setActive(false) }
        }
        playbackWatch?.cancel()
        playbackWatch = null
        bluetoothWatch?.cancel()
        bluetoothWatch = null
        if (sessionCreated) {
            call("session.release") { platform.session.release() }
            sessionCreated = false
        }
        emit(CaptureEvent.ShutDown)
    }

    // --- inputs -------------------------------------------------------

    /**
     * A delivered media key. While capturing, a press that [KeyRules]
     * accepts is delivered as a command. Always returns true: the press
     * is consumed.
     */
    fun onMediaButton(press: MediaKeyPress?): Boolean {
        // The press is consumed even when not capturing, so it never falls through to another
        // handler.
        if (!capturing) return true
        val command = KeyRules.accept(press) ?: return true
        deliver(command)
        return true
    }

    /**
     * An inbound transport command while capturing. With Android Auto live
     * it is forwarded to the followed player via [FollowedRules], or
     * ignored when there is none; otherwise it is mapped to a handlebar
     * command via [KeyRules.fallbackFor].
     */
    fun onTransportCommand(command: TransportCommand) {
        if (!capturing) return
        if (!host.isAndroidAutoLive) {
            when (val fallback = KeyRules.fallbackFor(command)) {
                // No matching command: nothing to drive.
                null -> emit(CaptureEvent.TransportIgnored(command))
                else -> deliver(fallback)
            }
            return
        }
        val player = host.followedPlayer
        val playback = player?.let {
            query("followed.playback") { it.playback() }
        }
        // Both a failed playback query and a null from FollowedRules.forward lead to the ignored
        // branch.
        val action = playback?.let { FollowedRules.forward(command, it.playing) }
        if (player != null && action != null) {
            query("followed.send") { player.send(action) }
            emit(CaptureEvent.TransportForwarded(command, action))
        } else {
            emit(CaptureEvent.TransportIgnored(command))
        }
    }

    /**
     * Android Auto started audio: restart the silent audio if it isn't
     * running, then refresh the session. No-op while not capturing.
     */
    fun onAndroidAutoAudioStarted() {
        if (!capturing) return
        if (!audioRunning()) startAudio()
        refresh()
    }

    /**
     * The followed player changed: re-publish its metadata and play state.
     * Suppressed during an inactive gap.
     */
    fun onFollowedPlayerChanged() {
        // During a gap the session is held inactive and republishing is skipped until the gap
        // timer refreshes.
        if (!capturing || inactiveGap) return
        publishMetadataAndState()
    }

    // --- capture lifecycle --------------------------------------------

    private fun tryEnable() {
        if (capturing || shutDown || !sessionCreated) return
        val bluetoothOn = query("bluetooth.isOn") { platform.bluetooth.isOn() }
        // Only a definite false blocks enabling. A failed query (null) is treated as on.
        if (bluetoothOn == false) {
            emit(CaptureEvent.BluetoothOff)
        } else {
            enable()
        }
    }

    private fun onBluetoothTurnedOn() {
        // The bluetooth watch runs even while capture is unwanted or already on, and those calls
        // are dropped here.
        if (!started || shutDown || !captureWanted || capturing) return
        emit(CaptureEvent.BluetoothTurnedOn)
        tryEnable()
    }

    private fun enable() {
        // Capturing is set first so callbacks fired by startAudio, requestFocus or refresh pass
        // their capturing checks.
        capturing = true
        // tick counts keep-alive runs since this enable, which FocusRules.shouldRerequest uses.
        tick = 0
        inactiveGap = false
        startAudio()
        // The Focus style also holds audio focus.
        if (style == CaptureStyle.FOCUS) requestFocus()
        refresh()
        emit(CaptureEvent.CaptureOn(style))
        scheduleKeepAlive()
        startReannouncement()
    }

    private fun disable() {
        // Capturing is cleared before timers are cancelled, so a callback already running returns
        // early.
        capturing = false
        cancelTimers()
        inactiveGap = false
        calm.reset()
        reclaims.cancel()
        call("session.cancelNotification") { platform.session.cancelNotification() }
        call("audio.stop") { platform.audio.stop() }
        // focusRequested is set before the request is attempted, so focus is abandoned even if
        // that request threw.
        if (focusRequested) {
            focusRequested = false
            call("focus.abandon") { platform.focus.abandon() }
        }
        call("session.setActive") { platform.session.setActive(false) }
        emit(CaptureEvent.CaptureOff)
    }

    private fun cancelTimers() {
        keepAliveTimer?.cancel()
        reannounceTimer?.cancel()
        restartTimer?.cancel()
        reReadTimer?.cancel()
        reclaimTimer?.cancel()
        gapTimer?.cancel()
        keepAliveTimer = null
        reannounceTimer = null
        restartTimer = null
        reReadTimer = null
        reclaimTimer = null
        gapTimer = null
    }

    // --- refresh + keep-alive -----------------------------------------

    /** Publish metadata (the followed player's when Calm and it has
        playback) then the play state. */
    private fun publishMetadataAndState() {
        val now = scheduler.nowMs()
        val followed = host.followedPlayer?.let { query("followed.playback") { it.playback() } }
        // The Focus style always publishes neutral metadata and state, even when a followed player
        // exists.
        val useMetadata = followed != null && style == CaptureStyle.CALM
        query("session.publishMetadata") { platform.session.publishMetadata(useMetadata) }
        val state =
            if (useMetadata) FollowedRules.sessionPlayback(followed!!, now) else FollowedRules.neutral(now)
        query("session.publishPlaying") { platform.session.publishPlaying(state) }
    }

    private fun refresh() {
        publishMetadataAndState()
        // Within a gap, metadata and state are still published, but the session stays inactive and
        // no notification is posted.
        if (!inactiveGap) {
            call("session.setActive") { platform.session.setActive(true) }
            call("session.postNotification") { platform.session.postNotification() }
        }
    }

    private fun scheduleKeepAlive() {
        keepAliveTimer = scheduler.schedule(timings.keepAliveMs) {
            // The chain ends here: once capture is off, no further keep-alive is scheduled.
            if (!capturing) return@schedule
            tick++
            if (style == CaptureStyle.FOCUS &&
                FocusRules.shouldRerequest(tick, scheduler.nowMs(), lastKeyAtMs, timings)
            ) {
                requestFocus()
            }
            refresh()
            // The next run is scheduled only after this one finishes, so runs never overlap.
            scheduleKeepAlive()
        }
    }

    // --- re-announcement ----------------------------------------------

    private fun startReannouncement() = pollBikeLink(scheduler.nowMs())

    /** Poll until the bike link delivers video, then re-announce after a
        settle delay; give up after [CaptureTimings.reannounceGiveUpMs]. */
    private fun pollBikeLink(startedAt: Long) {
        reannounceTimer = scheduler.schedule(timings.reannouncePollMs) {
            if (!capturing) return@schedule
            if (host.isBikeLinkDeliveringVideo) {
                // The settle timer reuses reannounceTimer, so cancelTimers also cancels a pending
                // reannounce.
                reannounceTimer = scheduler.schedule(timings.reannounceSettleMs) { reannounce() }
            } else if (scheduler.nowMs() - startedAt >= timings.reannounceGiveUpMs) {
                reannounceTimer = null
                emit(CaptureEvent.ReannounceSkipped)
            } else {
                pollBikeLink(startedAt)
            }
        }
    }

    private fun reannounce() {
        if (!capturing) return
        call("session.setActive") { platform.session.setActive(false) }
        inactiveGap = true
        reannounceTimer = scheduler.schedule(timings.inactiveGapMs) {
            // Capturing is read before the slot is cleared, so a teardown during the gap stops the
            // re-activation.
            val stillLive = capturing // capture could be torn down mid-gap
            reannounceTimer = null
            if (!stillLive) return@schedule
            inactiveGap = false
            // Unlike refresh, this publishes only the metadata flag, not the play state.
            call("session.publishMetadata") { platform.session.publishMetadata(followedNow()) }
            call("session.setActive") { platform.session.setActive(true) }
            call("session.postNotification") { platform.session.postNotification() }
            emit(CaptureEvent.Reannounced)
        }
    }

    private fun followedNow(): Boolean =
        style == CaptureStyle.CALM && host.followedPlayer?.let {
            query("followed.playback") { it.playback() }
        } != null

    // --- silent audio -------------------------------------------------

    private fun audioRunning(): Boolean = query("audio.isRunning") { platform.audio.isRunning() } == true

    /**
     * Start the silent audio and, in Calm style, re-read player activity
     * after [CalmRule.reReadDelayMs].
     */
    private fun startAudio() {
        call("audio.start") { platform.audio.start() }
        calm.onOwnAudioStarted(scheduler.nowMs())
        if (style == CaptureStyle.CALM) {
            // Only one re-read is pending at a time. Restarting the audio replaces the earlier
            // one.
            reReadTimer?.cancel()
            reReadTimer = scheduler.schedule(calm.reReadDelayMs) {
                reReadTimer = null
                onPlaybackChanged()
            }
        }
    }

    /** Stop then start the silent audio. */
    private fun restartAudio() {
        call("audio.stop") { platform.audio.stop() }
        startAudio()
    }

    // --- other players (Calm) -----------------------------------------

    /**
     * Player activity changed: when [CalmRule] sees another player start,
     * restart the silent audio after the delay it returns.
     */
    private fun onPlaybackChanged() {
        if (!capturing || style != CaptureStyle.CALM) return
        // A failed count query leaves the calm state untouched.
        val count = query("playback.count") { platform.playback.activeMediaPlayerCount() }
            ?: return
        // A null from CalmRule means no other player start was seen, so nothing is scheduled.
        val restartDelayMs = calm.onSeen(scheduler.nowMs(), count) ?: return
        emit(CaptureEvent.OtherPlayerStarted(restartDelayMs))
        restartTimer = scheduler.schedule(restartDelayMs) {
            restartTimer = null
            if (!capturing) return@schedule
            restartAudio()
            refresh()
            emit(CaptureEvent.SilentAudioRestarted)
        }
    }

    // --- audio focus (Focus) ------------------------------------------

    private fun requestFocus() {
        // This is set before the call so disable abandons focus even if the request threw.
        focusRequested = true
        val granted = query("focus.request") {
            platform.focus.request { change -> onFocusChange(change) }
        } == true
        emit(CaptureEvent.FocusRequested(granted))
    }

    private fun onFocusChange(change: FocusChange) {
        if (!capturing || style != CaptureStyle.FOCUS) return
        when (change) {
            // Focus is back: make sure audio runs, then refresh.
            FocusChange.GAINED -> {
                if (!audioRunning()) startAudio()
                refresh()
            }
            // Ducking is not a loss: just refresh.
            FocusChange.LOST_CAN_DUCK -> refresh()
            FocusChange.LOST, FocusChange.LOST_TRANSIENT -> {
                // A null plan from ReclaimRule means no reclaim is scheduled for this loss.
                val plan = reclaims.onLost(scheduler.nowMs()) ?: return
                // The reclaim is scheduled even when the loss is not reported.
                if (plan.report) emit(CaptureEvent.FocusLost(change, plan.delayMs))
                reclaimTimer = scheduler.schedule(plan.delayMs) {
                    reclaimTimer = null
                    reclaim()
                }
            }
        }
    }

    /**
     * Re-request focus, restart the silent audio, then hold the session
     * inactive for [CaptureTimings.inactiveGapMs] before refreshing it.
     */
    private fun reclaim() {
        if (!capturing) return
        // The reclaim time is recorded before the request, so ReclaimRule sees it even if later
        // calls fail.
        reclaims.onReclaimRan(scheduler.nowMs())
        requestFocus()
        restartAudio()
        call("session.setActive") { platform.session.setActive(false) }
        inactiveGap = true
        // Only the latest reclaim's gap decides when the session becomes active again.
        gapTimer?.cancel()
        gapTimer = scheduler.schedule(timings.inactiveGapMs) {
            gapTimer = null
            if (!capturing) return@schedule // capture could be torn down mid-gap
            inactiveGap = false
            refresh()
            emit(CaptureEvent.FocusReclaimed)
        }
    }

    // --- internals ----------------------------------------------------

    private fun deliver(command: HandlebarCommand) {
        val at = scheduler.nowMs()
        // This is recorded before the host is told, so FocusRules sees the key even if the host
        // handler throws.
        lastKeyAtMs = at
        emit(CaptureEvent.KeyAccepted(command))
        host.onCommand(command, at)
    }

    private fun emit(event: CaptureEvent) = listener(event)

    /** Run a platform call; if it throws, emit a
        [CaptureEvent.PlatformCallFailed] and return `false`. */
    private fun call(what: String, action: () -> Unit): Boolean = try {
        action()
        true
    } catch (error: Exception) {
        // For example, a thrown IllegalStateException without a message is reported as
        // "IllegalStateException: no message".
        emit(CaptureEvent.PlatformCallFailed(what, "${error.javaClass.simpleName}: ${error.message ?: "no message"}"))
        false
    }

    /** Run a platform query: its value on success, `null` plus a
        [CaptureEvent.PlatformCallFailed] if it throws. */
    private fun <T> query(what: String, action: () -> T): T? = try {
        action()
    } catch (error: Exception) {
        emit(CaptureEvent.PlatformCallFailed(what, "${error.javaClass.simpleName}: ${error.message ?: "no message"}"))
        null
    }
}
