/*
 * Drives one link to the Dash as a pure state machine: each call to handle takes an event and the
 * current time, updates private state, and returns the actions for the IO glue in the order they
 * were appended. A run opens listeners, then probes the fixed host, pausing between probes. It
 * falls back to discovery once and backs off between attempts until the Dash dials back or
 * attempts run out. Dial-back connections become a Session, which the engine ends and replaces on
 * errors, closes or timeouts. A token counter tags every probe and discovery, so results from
 * superseded requests are dropped.
 */
package com.albeto.bikelink.session

import com.albeto.bikelink.control.FramingException
import com.albeto.bikelink.control.ProbeMessages
import com.albeto.bikelink.identity.IdentitySelector
import com.albeto.bikelink.platform.Endpoint

/**
 * The link state machine: given an [EngineEvent] and the current time, decide what
 * connections to open, what to send, and what to tell the app.
 *
 * It never touches a socket itself; it only returns [EngineAction]s for the IO glue.
 */
class LinkEngine(
    private val config: LinkConfig,
    private val deps: EngineDeps,
) {
    /**
     * Internal phase, finer than the public LinkState: PROBE_PAUSE and DISCOVERING set no state of
     * their own, so the app keeps seeing the last Probing state.
     */
    private enum class Phase {
        STOPPED,
        OPENING,
        PROBING,
        PROBE_PAUSE,
        DISCOVERING,
        AWAIT_DIAL_BACK,
        SESSION,
        BACKOFF,
        FAILED,
    }

    private val t: LinkTimings = config.timings
    private val identities = IdentitySelector(config.identity, deps.identityStore)
    /**
     * Probe target for the configured host; discovery may supply a different endpoint for one
     * probe per attempt.
     */
    private val fixedEndpoint = Endpoint(config.dashHost, config.ports.probe)

    private var phase: Phase = Phase.STOPPED
    var state: LinkState = LinkState.Stopped
        private set

    private var session: Session? = null
    private var attempt = 0
    /**
     * Bumped whenever a probe or discovery is issued or made obsolete; a ProbeFinished or
     * DiscoveryFinished carrying any other value is ignored.
     */
    private var token = 0
    /**
     * One-based count of probes to the fixed endpoint within the current attempt.
     */
    private var probeTry = 0
    private var probingDiscovered = false
    private var triedDiscovery = false
    /**
     * Its meaning depends on phase: end of the probe pause, the dial-back wait or the backoff,
     * each checked only on Tick.
     */
    private var deadline = 0L

    /** Milliseconds the host should wait before the next [EngineEvent.Tick]. */
    fun wakeDelayMs(): Long =
        if (session?.pullWaiting == true) t.framePollIntervalMs else t.tickIntervalMs

    /** Process one [event] and return the actions the IO glue should perform, in order. */
    fun handle(event: EngineEvent, nowMs: Long): List<EngineAction> = buildList {
        when (event) {
            EngineEvent.Start -> onStart(this)
            EngineEvent.Stop -> onStop(this)
            // Listener results are honoured only while opening, so a late result after Stop
            // changes nothing; the attempt count starts from zero here.
            EngineEvent.ListenersOpened -> {
                if (phase == Phase.OPENING) {
                    attempt = 0
                    startAttempt(this)
                }
            }
            is EngineEvent.ListenFailed -> {
                if (phase == Phase.OPENING) fail(FailureReason.LISTEN_FAILED, this)
            }
            is EngineEvent.ProbeFinished -> onProbeFinished(event, nowMs, this)
            is EngineEvent.DiscoveryFinished -> onDiscoveryFinished(event, nowMs, this)
            is EngineEvent.Accepted -> onAccepted(event, nowMs, this)
            is EngineEvent.Received -> onReceived(event, nowMs, this)
            is EngineEvent.Closed -> onClosed(event, nowMs, this)
            EngineEvent.Tick -> onTick(nowMs, this)
        }
    }

    private fun onStart(out: MutableList<EngineAction>) {
        // Start from FAILED is allowed and reopens the listeners, since the unreachable path has
        // already closed them.
        if (phase != Phase.STOPPED && phase != Phase.FAILED) return
        phase = Phase.OPENING
        setState(LinkState.Starting, out)
        out += EngineAction.OpenListeners(
            listOf(config.ports.control, config.ports.mediaControl, config.ports.mediaData),
        )
    }

    private fun onStop(out: MutableList<EngineAction>) {
        if (phase == Phase.STOPPED) return
        session?.let { endSession(it, SessionEndReason.STOPPED, out) }
        // In FAILED the listeners are not closed a second time; the DASH_UNREACHABLE path emitted
        // CloseListeners before failing.
        if (phase != Phase.FAILED) out += EngineAction.CloseListeners
        // Invalidates any probe or discovery still in flight.
        token++
        phase = Phase.STOPPED
        setState(LinkState.Stopped, out)
    }

    private fun startAttempt(out: MutableList<EngineAction>) {
        probeTry = 1
        probingDiscovered = false
        triedDiscovery = false
        sendProbe(fixedEndpoint, out)
    }

    private fun sendProbe(endpoint: Endpoint, out: MutableList<EngineAction>) {
        token++
        phase = Phase.PROBING
        setState(LinkState.Probing(attempt), out)
        out += EngineAction.Probe(
            token,
            endpoint,
            ProbeMessages.request().encode(),
            t.probeConnectTimeoutMs,
            t.probeReplyTimeoutMs,
        )
    }

    private fun onProbeFinished(event: EngineEvent.ProbeFinished, now: Long, out: MutableList<EngineAction>) {
        // Drops results from an earlier probe or one that arrives after the phase has moved on.
        if (phase != Phase.PROBING || event.token != token) return
        if (ProbeMessages.isAccepted(event.reply)) {
            // The Dash will now dial back.
            phase = Phase.AWAIT_DIAL_BACK
            deadline = now + t.dialBackTimeoutMs
            setState(LinkState.AwaitingDash, out)
            return
        }
        // Rejected or silent. Retry the fixed address before anything else; a discovered
        // address gets exactly one shot, then the attempt fails.
        when {
            probingDiscovered -> attemptFailed(now, out)
            probeTry < t.probeTriesPerAttempt -> {
                phase = Phase.PROBE_PAUSE
                // The pause grows linearly with the try number: with a step of 500 ms, the wait is
                // 500 ms after try 1 and 1000 ms after try 2.
                deadline = now + t.probeRetryPauseStepMs * probeTry
            }
            // Discovery runs at most once per attempt, and only after the fixed address has used
            // all its tries.
            config.useDiscovery && !triedDiscovery -> {
                triedDiscovery = true
                token++
                phase = Phase.DISCOVERING
                out += EngineAction.Discover(token, t.discoveryTimeoutMs)
            }
            else -> attemptFailed(now, out)
        }
    }

    private fun onDiscoveryFinished(event: EngineEvent.DiscoveryFinished, now: Long, out: MutableList<EngineAction>) {
        if (phase != Phase.DISCOVERING || event.token != token) return
        val endpoint = event.endpoint
        if (endpoint == null) {
            attemptFailed(now, out)
        } else {
            // Marks the probe as discovered so its failure ends the attempt at once instead of
            // pausing.
            probingDiscovered = true
            sendProbe(endpoint, out)
        }
    }

    private fun attemptFailed(now: Long, out: MutableList<EngineAction>) {
        // Attempt counts from zero, so with maxReconnectAttempts = 3 failures 1 to 3 back off and
        // the fourth fails the link.
        attempt += 1
        if (attempt > t.maxReconnectAttempts) {
            // Out of attempts: release the listeners and give up.
            out += EngineAction.CloseListeners
            fail(FailureReason.DASH_UNREACHABLE, out)
        } else {
            backOff(now, out)
        }
    }

    private fun backOff(now: Long, out: MutableList<EngineAction>) {
        phase = Phase.BACKOFF
        deadline = now + t.reconnectDelayMs(attempt)
        setState(LinkState.Reconnecting(attempt), out)
    }

    private fun fail(reason: FailureReason, out: MutableList<EngineAction>) {
        // Invalidate any in-flight probe/discovery so its late completion is ignored.
        token++
        phase = Phase.FAILED
        setState(LinkState.Failed(reason), out)
    }

    private fun onAccepted(event: EngineEvent.Accepted, now: Long, out: MutableList<EngineAction>) {
        // Maps the listening port to a link kind; an unknown port yields null and the connection
        // is refused.
        val kind = when (event.port) {
            config.ports.control -> LinkKind.CONTROL
            config.ports.mediaControl -> LinkKind.MEDIA_CONTROL
            config.ports.mediaData -> LinkKind.MEDIA_DATA
            else -> null
        }
        // Dial-backs are accepted in any running phase, including probing and backoff, because the
        // Dash may connect before the probe reply is processed.
        val openable = phase != Phase.STOPPED && phase != Phase.FAILED && phase != Phase.OPENING
        if (kind == null || !openable) {
            out += EngineAction.Close(event.connection)
            warn(out, WarningKind.UNEXPECTED_CONNECTION, "connection on port ${event.port} refused")
            return
        }
        var active = session
        // A session that is tearing down or has no room for this link kind is replaced
        // by a fresh one.
        if (active != null && (active.tearingDown || !active.hasCapacity(kind))) {
            active.end(SessionEndReason.REPLACED_BY_NEW_DIAL_BACK, out)
            out += EngineAction.Notify(LinkEvent.SessionEnded(SessionEndReason.REPLACED_BY_NEW_DIAL_BACK))
            active = null
        }
        if (active == null) {
            active = Session(config, deps, identities, now).also { session = it }
            // A live session resets the attempt count, and the token bump discards any probe or
            // discovery still pending.
            attempt = 0
            token++
            phase = Phase.SESSION
            setState(LinkState.Negotiating, out)
        }
        active.addLink(event.connection, kind)
    }

    private fun onReceived(event: EngineEvent.Received, now: Long, out: MutableList<EngineAction>) {
        val active = session ?: return
        // Connections from a replaced session may still deliver data; ownership filters them out.
        if (!active.owns(event.connection)) return
        try {
            active.onBytes(event.connection, event.data, now, out)
        } catch (e: FramingException) {
            warn(out, WarningKind.PROTOCOL_ERROR, "${e.error}: ${e.message}")
            endSession(active, SessionEndReason.PROTOCOL_ERROR, out)
            reconnectAfterSession(now, out)
            return
        }
        // Streaming is reported only once the session says so; setState suppresses the repeat on
        // later packets.
        if (active.streaming && !active.tearingDown) setState(LinkState.Streaming, out)
    }

    private fun onClosed(event: EngineEvent.Closed, now: Long, out: MutableList<EngineAction>) {
        val active = session ?: return
        if (!active.owns(event.connection)) return
        // True means the session cannot continue without this link; otherwise it stays up and the
        // app sees Reconnecting(1) while waiting for a new dial-back.
        if (active.onLinkClosed(event.connection, now)) {
            endSession(active, SessionEndReason.DASH_CLOSED, out)
            reconnectAfterSession(now, out)
        } else {
            setState(LinkState.Reconnecting(1), out)
        }
    }

    private fun onTick(now: Long, out: MutableList<EngineAction>) {
        when (phase) {
            // The try count rises before the next probe, so the following pause is one step
            // longer.
            Phase.PROBE_PAUSE -> if (now >= deadline) {
                probeTry++
                sendProbe(fixedEndpoint, out)
            }
            Phase.AWAIT_DIAL_BACK -> if (now >= deadline) attemptFailed(now, out)
            // A new attempt keeps the attempt number that the backoff was computed from.
            Phase.BACKOFF -> if (now >= deadline) startAttempt(out)
            // A non-null reason from the session's own tick ends it, as with a Dash-side close.
            Phase.SESSION -> session?.let { active ->
                val reason = active.tick(now, out)
                if (reason != null) {
                    endSession(active, reason, out)
                    reconnectAfterSession(now, out)
                }
            }
            else -> Unit // Other phases wait for their results.
        }
    }

    /**
     * Phase is left unchanged here; callers set it next, either through backoff or to STOPPED.
     */
    private fun endSession(current: Session, reason: SessionEndReason, out: MutableList<EngineAction>) {
        current.end(reason, out)
        session = null
        out += EngineAction.Notify(LinkEvent.SessionEnded(reason))
    }

    /** Re-dial after a backoff rather than immediately, starting at attempt 1. */
    private fun reconnectAfterSession(now: Long, out: MutableList<EngineAction>) {
        // Attempt 1 means a session loss counts against maxReconnectAttempts and uses the first
        // backoff delay.
        attempt = 1
        backOff(now, out)
    }

    private fun warn(out: MutableList<EngineAction>, kind: WarningKind, detail: String) {
        out += EngineAction.Notify(LinkEvent.Warning(kind, detail))
    }

    private fun setState(next: LinkState, out: MutableList<EngineAction>) {
        // Equal states emit nothing, so repeated transitions do not flood the app with
        // StateChanged events.
        if (next == state) return
        state = next
        out += EngineAction.Notify(LinkEvent.StateChanged(next))
    }
}
