package com.albeto.apphost.wifi

import com.albeto.apphost.time.Cancellable
import com.albeto.apphost.time.Scheduler

/**
 * The Wi-Fi decisions as ONE class a host can construct and call. It holds every fact and every
 * decision; the host only supplies [platform] (the wrapped facts) and [scheduler] (the wrapped
 * delays), and calls [begin] and [end]. Nothing in it touches an Android class.
 *
 * Every phone network NAME passes through [NetworkNames.clean] before
 * [BikeWifiEvent.RadioFacts] is emitted. Callbacks from a generation that [end] closed are
 * ignored, so a torn-down session does not reconnect the process.
 */
class BikeWifiSession<N : Any>(
    private val platform: WifiPlatform<N>,
    private val scheduler: Scheduler,
    private val timings: WifiTimings = WifiTimings(),
    /** The host's generic network name, judged against every phone network name. */
    private val genericNetworkLabel: String,
    /** Placeholder handed to [NetworkNames.clean] for an unreadable network name. */
    private val unknownSsidPlaceholder: String = "<unknown ssid>",
    private val listener: (BikeWifiEvent<N>) -> Unit,
) {
    /**
     * Set on every begin() and left as is by end(), so it still shows the last chosen mode after
     * teardown.
     */
    var mode: WifiMode? = null
        private set

    @Volatile
    var currentNetwork: N? = null
        private set

    @Volatile
    var isActive: Boolean = false
        private set

    /** Superseded-loop guard: bumped on begin() and end(). */
    private var generation = 0

    /**
     * Picks the later request timeout over the first one, and the acquired flavour of the retry
     * wait.
     */
    private var everAcquired = false

    // The currently held request: each request gets its own listener carrying an id, and only
    // the CURRENT id may change state.
    private var requestHandle: Cancellable? = null
    /**
     * Never reset, not even by begin(), so a listener from an earlier session can never match a
     * later request.
     */
    private var requestId = 0
    /**
     * True from issue until the request ends or its network is lost, so one request is never ended
     * twice.
     */
    private var requestOpen = false
    /**
     * Issue time and timeout together decide whether an ending counts as an immediate refusal.
     */
    private var requestIssuedAtMs = 0L
    private var requestTimeoutMs = 0

    /** Retry counter; reset when a network is acquired. */
    private var retries = 0

    /** Consecutive immediate refusals. */
    private var immediateRefusals = 0

    private var waitingForWifi = false
    private var wifiOffReported = false
    private var radioReported = false
    private var timer: Cancellable? = null
    private var wifiSwitchHandle: Cancellable? = null
    private var defaultHandle: Cancellable? = null
    private var networksHandle: Cancellable? = null
    private var defaultWatch: DefaultNetworkWatch? = null

    /** Connected-mode session set; removal is the callback's lost-pairing signal. */
    private val knownWifiNetworks = HashSet<N>()

    /** Start the decisions. No-op if already active. */
    fun begin(credentials: BikeCredentials?) {
        if (isActive) return
        isActive = true
        val myGeneration = ++generation
        everAcquired = false
        radioReported = false
        retries = 0
        immediateRefusals = 0
        waitingForWifi = false
        wifiOffReported = false
        requestOpen = false
        currentNetwork = null
        knownWifiNetworks.clear()

        val chosen = WifiRules.chooseMode(credentials?.name, credentials?.passphrase)
        mode = chosen

        // Reports reach the host only while this generation is still live.
        val watch = DefaultNetworkWatch(
            scheduler = scheduler,
            checkDelayMs = timings.defaultNetworkCheckDelayMs,
            read = { guarded("readDefaultNetwork") { platform.readDefaultNetwork() } },
            report = { report ->
                if (isActive && myGeneration == generation) {
                    emit(
                        when (report) {
                            DefaultNetworkReport.NO_INTERNET -> BikeWifiEvent.DefaultNetworkHasNoInternet
                            DefaultNetworkReport.INTERNET_BACK -> BikeWifiEvent.DefaultNetworkHasInternetAgain
                        },
                    )
                }
            },
        )
        defaultWatch = watch
        defaultHandle = guarded("watchDefaultNetwork") {
            platform.watchDefaultNetwork {
                if (isActive && myGeneration == generation) watch.onChanged()
            }
        }

        if (chosen == WifiMode.APP_ONLY) {
            name = credentials!!.name
            passphrase = credentials.passphrase!!
            emit(BikeWifiEvent.ApprovalMayBeAsked(timings.firstTimeoutMs))
            // The listener may have called end() while handling ApprovalMayBeAsked, so nothing is
            // registered for a dead session.
            if (!isActive || myGeneration != generation) return
            wifiSwitchHandle = guarded("watchWifiSwitch") {
                platform.watchWifiSwitch { state ->
                    // A switch event from a torn-down generation must not move the state machine.
                    if (myGeneration == generation) onWifiSwitch(state)
                }
            }
            attempt()
        } else {
            beginConnectedMode(credentials, myGeneration)
        }
    }

    /** End everything: release, unregister, reset. A no-op when already inactive. */
    fun end() {
        if (!isActive) return
        isActive = false
        generation++ // every queued retry and late callback self-destructs
        requestId++
        requestOpen = false

        timer?.cancel()
        timer = null
        releaseRequest()
        wifiSwitchHandle?.let { cancelQuietly(it) }
        wifiSwitchHandle = null
        networksHandle?.let { cancelQuietly(it) }
        networksHandle = null
        defaultHandle?.let { cancelQuietly(it) }
        defaultHandle = null
        defaultWatch?.stop()
        defaultWatch = null

        guarded("clearProcessBinding") { platform.clearProcessBinding() }

        currentNetwork = null
        radioReported = false
        waitingForWifi = false
        knownWifiNetworks.clear()
        emit(BikeWifiEvent.Released)
    }

    /**
     * Set only in app-only mode and reused by every reissued request.
     */
    private var name: String = ""
    private var passphrase: String = ""

    // --- app-only mode ------------------------------------------------------

    private fun attempt() {
        if (!isActive) return
        timer?.cancel()
        timer = null

        // No point asking for a network the radio cannot carry.
        if (wifiIsOff()) {
            waitForWifi()
            return
        }
        waitingForWifi = false
        wifiOffReported = false
        issueRequest()
    }

    /**
     * Only an explicit false parks the loop; a throwing call gives null and is treated as on.
     */
    private fun wifiIsOff(): Boolean =
        guarded("isWifiEnabled") { platform.isWifiEnabled() } == false

    private fun waitForWifi() {
        waitingForWifi = true
        timer?.cancel()
        timer = scheduler.schedule(timings.wifiOffRecheckMs) {
            timer = null
            attempt()
        }
        // PhoneWifiOff is reported once per outage; the flag clears when Wi-Fi is found on again.
        if (!wifiOffReported) {
            wifiOffReported = true
            emit(BikeWifiEvent.PhoneWifiOff)
        }
    }

    private fun issueRequest() {
        releaseRequest()
        val id = ++requestId
        val timeout = if (everAcquired) timings.laterTimeoutMs else timings.firstTimeoutMs
        requestIssuedAtMs = scheduler.nowMs()
        requestTimeoutMs = timeout
        // Opened before the platform call, so a callback fired from inside requestBikeNetwork is
        // already honoured.
        requestOpen = true
        try {
            val handle = platform.requestBikeNetwork(
                name = name,
                passphrase = passphrase,
                timeoutMs = timeout,
                listener = RequestListener(id),
            )
            if (id == requestId && isActive) {
                requestHandle = handle
            } else {
                cancelQuietly(handle) // a synchronous end() between issue and return
            }
        } catch (e: Exception) {
            emit(BikeWifiEvent.PlatformCallFailed("requestBikeNetwork", describe(e)))
            // A throwing request is handled like an unavailable callback, so a retry is still
            // scheduled instead of the loop stalling.
            onRequestEnded(id)
        }
    }

    private fun releaseRequest() {
        requestHandle?.let { cancelQuietly(it) }
        requestHandle = null
    }

    /** Validation is NOT required here. */
    private fun onRequestAvailable(id: Int, network: N) {
        if (!isActive || id != requestId || !requestOpen) return
        // A repeated onAvailable for the network already held emits nothing twice.
        if (currentNetwork == network) return
        acquired(network, fresh = true)
    }

    private fun acquired(network: N, fresh: Boolean) {
        val firstTime = !everAcquired
        everAcquired = true
        retries = 0
        immediateRefusals = 0
        radioReported = false
        currentNetwork = network
        if (fresh) emit(BikeWifiEvent.SearchResult(found = true))
        // A listener that releases synchronously must remain the final word.
        if (currentNetwork != network) return
        emit(BikeWifiEvent.NetworkAvailable(network, first = firstTime))
        // Checked again because the NetworkAvailable listener may also release or end the session.
        if (currentNetwork != network) return
        reportRadioFacts(network)
    }

    private fun onCapabilities(network: N, current: Boolean) {
        // Radio facts go out once per acquisition; acquired() clears the flag for the next
        // network.
        if (!isActive || !current || currentNetwork != network || radioReported) return
        reportRadioFacts(network)
    }

    private fun reportRadioFacts(network: N) {
        if (radioReported) return
        // When no reading or facts line is available, the flag stays clear so a later capability
        // change tries again.
        val reading = guarded("radioReading") { platform.radioReading(network) } ?: return
        val ssid = NetworkNames.clean(reading.rawName, unknownSsidPlaceholder)
        val facts = RadioBands.factsLine(ssid, genericNetworkLabel, reading.frequencyMhz) ?: return
        radioReported = true
        emit(
            BikeWifiEvent.RadioFacts(
                name = ssid,
                frequencyMhz = reading.frequencyMhz,
                band = RadioBands.bandOf(reading.frequencyMhz),
                channel = RadioBands.channelOf(reading.frequencyMhz),
                rssiDbm = reading.rssiDbm,
                txLinkMbps = reading.txLinkMbps,
                rxLinkMbps = reading.rxLinkMbps,
                line = facts,
            ),
        )
    }

    private fun onRequestLost(id: Int, network: N) {
        if (!isActive || id != requestId || currentNetwork != network) return
        currentNetwork = null
        radioReported = false
        requestOpen = false
        releaseRequest()
        guarded("clearProcessBinding") { platform.clearProcessBinding() }
        retries++
        val wait = WifiRules.ordinaryWaitMs(true, retries, timings)
        timer?.cancel()
        timer = scheduler.schedule(wait) {
            timer = null
            attempt()
        }
        emit(BikeWifiEvent.NetworkLost)
    }

    private fun onRequestEnded(id: Int) {
        // A request that already ended is ignored, never ended twice.
        if (!isActive || id != requestId || !requestOpen) return
        requestOpen = false
        // Measured before release, from the issue time recorded in issueRequest.
        val shownMs = scheduler.nowMs() - requestIssuedAtMs
        releaseRequest()

        // A request that ends with the radio off parks before it is counted as a refusal.
        if (wifiIsOff()) {
            waitForWifi()
            return
        }

        val immediate = WifiRules.isImmediateRefusal(shownMs, requestTimeoutMs.toLong(), timings)
        // Any ending that is not immediate breaks the streak back to zero.
        immediateRefusals = if (immediate) immediateRefusals + 1 else 0
        retries++
        val ordinary = WifiRules.ordinaryWaitMs(everAcquired, retries, timings)
        val wait = WifiRules.waitAfterEndingMs(immediate, immediateRefusals, ordinary, timings)
        // Captured before emitting, because a listener that restarts the session would reset
        // everAcquired.
        val foundBefore = everAcquired
        timer?.cancel()
        timer = scheduler.schedule(wait) {
            timer = null
            attempt()
        }

        emit(
            BikeWifiEvent.NotFound(
                immediate = immediate,
                elapsedMs = shownMs,
                elapsedSeconds = WifiRules.shownSeconds(shownMs),
                nextWaitMs = wait,
            ),
        )
        emit(BikeWifiEvent.SearchResult(found = false))
        // Only a first search that ran rather than being refused outright suggests the approval
        // prompt was ignored.
        if (!foundBefore && !immediate) emit(BikeWifiEvent.ApprovalProbablyIgnored)
    }

    private fun onWifiSwitch(state: WifiSwitchState) {
        // Acts only while parked waiting for Wi-Fi with no network held; other switch events
        // change nothing.
        if (state != WifiSwitchState.ENABLED || !isActive || !waitingForWifi || currentNetwork != null) return
        timer?.cancel()
        timer = null
        // A radio returning after an outage is a fresh start, not part of the earlier streak.
        immediateRefusals = 0
        waitingForWifi = false
        wifiOffReported = false
        emit(BikeWifiEvent.PhoneWifiTurnedOn)
        // The PhoneWifiTurnedOn listener may have ended the session.
        if (isActive) issueRequest()
    }

    // --- connected mode -----------------------------------------------------

    private fun beginConnectedMode(credentials: BikeCredentials?, startGeneration: Int) {
        if (!credentials?.name.isNullOrBlank()) {
            emit(BikeWifiEvent.PairingQrEnablesAutoConnect)
        }
        if (!isActive || startGeneration != generation) return

        // A failed or null read gives an empty list, which leads to NoWifiConnectByHand.
        val known = guarded("currentWifiNetworks") { platform.currentWifiNetworks() }.orEmpty()
        knownWifiNetworks.addAll(known.map { it.network })
        // An unvalidated network is preferred; otherwise the first one listed.
        val existing = known.firstOrNull { !it.validated } ?: known.firstOrNull()

        // Registered after the snapshot; networks already in the set are ignored by
        // ConnectedListener.onAvailable.
        networksHandle = guarded("watchWifiNetworks") {
            platform.watchWifiNetworks(ConnectedListener(startGeneration))
        }

        if (existing == null) {
            // Connected mode never issues a request.
            emit(BikeWifiEvent.NoWifiConnectByHand)
        } else {
            acquired(existing.network, fresh = false)
        }
    }

    private inner class RequestListener(private val id: Int) : NetworkListener<N> {
        override fun onAvailable(network: N) = onRequestAvailable(id, network)

        override fun onCapabilitiesChanged(network: N) =
            onCapabilities(network, current = id == requestId)

        override fun onLost(network: N) = onRequestLost(id, network)

        override fun onUnavailable() = onRequestEnded(id)
    }

    private inner class ConnectedListener(private val listenerGeneration: Int) : NetworkListener<N> {
        /**
         * Compared against the live generation, so the listener goes stale as soon as end() or
         * begin() bumps it.
         */
        private val current get() = listenerGeneration == generation

        override fun onAvailable(network: N) {
            // A session that ended before a late callback arrived must stay down.
            if (!isActive || !current) return
            // add() returns false for a network already known, so a repeat or a snapshot network
            // is not acquired again.
            if (!knownWifiNetworks.add(network)) return
            if (currentNetwork == network) return
            acquired(network, fresh = false)
        }

        override fun onCapabilitiesChanged(network: N) = onCapabilities(network, current)

        override fun onLost(network: N) {
            if (!isActive || !current) return
            // Removed even when it is not the current network, keeping the set matched to what the
            // platform reports.
            knownWifiNetworks.remove(network)
            if (currentNetwork != network) return
            currentNetwork = null
            radioReported = false
            guarded("clearProcessBinding") { platform.clearProcessBinding() }
            emit(BikeWifiEvent.NetworkLost)
        }

        override fun onUnavailable() {
            // A standing session has no request to time out.
        }
    }

    // --- helpers ------------------------------------------------------------

    private fun emit(event: BikeWifiEvent<N>) = listener(event)

    /** A platform call that throws becomes a logged event instead of a crash the host never asked for. */
    private fun <T> guarded(what: String, call: () -> T?): T? = try {
        call()
    } catch (e: Exception) {
        emit(BikeWifiEvent.PlatformCallFailed(what, describe(e)))
        null
    }

    /** Cancelling a handle must not be able to take the session down with it. */
    private fun cancelQuietly(handle: Cancellable) = try {
        handle.cancel()
    } catch (e: Exception) {
        emit(BikeWifiEvent.PlatformCallFailed("cancel", describe(e)))
    }

    /**
     * With a null message this reads, for example, "IllegalStateException: no message".
     */
    private fun describe(e: Exception): String =
        "${e.javaClass.simpleName}: ${e.message ?: "no message"}"
}
