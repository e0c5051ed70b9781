package br.com.albeto.projection.session

// NAVIGATE: catchers capture (handlebar buttons) + selector. It starts with the mode, and
// re-arms its handlebar buttons when Bluetooth returns.
// Capture starts on spawn (guarded by Bluetooth + nullity); the selector is started once
// on spawn. Capture is guarded by the session lock, so a spawn whose stop() raced an
// in-flight start does not survive the teardown.
class NavigateModeBehavior(
    private val deps: HandlebarDeps,
) : HandlebarModeBehavior {
    private var capture: Stoppable? = null
    private var navSelector: Stoppable? = null

    override fun start() {
        startCapture()
        // Not under the session lock, unlike capture. A repeated start() keeps the existing
        // selector.
        if (navSelector == null) navSelector = deps.startNavSelector()
    }

    override fun onBluetoothOn() {
        // A recoverable Bluetooth-OFF must not silently cost a live session its button
        // capture — re-arm it as soon as Bluetooth returns.
        val wantCapture =
            synchronized(deps.state.lock) {
                // Only the decision is made under the lock. startCapture checks stopped and
                // capture again under the lock, so a stop() that lands in between still wins.
                !deps.state.stopped && deps.isRunning() && capture == null
            }
        if (wantCapture) {
            deps.log(LOG_BLUETOOTH_ON_CAPTURE)
            startCapture()
        }
    }

    override fun stop() {
        // Holding the lock orders this with startCapture, so a capture set by an in-flight start
        // is seen here and stopped.
        synchronized(deps.state.lock) {
            try {
                capture?.stop()
            } catch (e: Exception) {
            }
            // Cleared even when stop() threw, so a later start or onBluetoothOn can spawn a fresh
            // one.
            capture = null
        }
        try {
            navSelector?.stop()
        } catch (e: Exception) {
        }
        navSelector = null
    }

    // Bluetooth required: without it the capture is not started and the reason is logged.
    private fun startCapture() =
        synchronized(deps.state.lock) {
            // The stopped check blocks a spawn after teardown. The null check makes repeated
            // start/onBluetoothOn calls spawn at most one capture.
            if (!deps.state.stopped && capture == null) {
                capture =
                    if (deps.bluetoothEnabled()) {
                        try {
                            deps.startCapture()
                        } catch (e: Exception) {
                            // A failed start leaves capture null, so the next onBluetoothOn
                            // retries it.
                            deps.log("[BTN] failed to start the handlebar buttons: $e")
                            null
                        }
                    } else {
                        deps.log(HandlebarModeBehavior.LOG_BLUETOOTH_OFF)
                        null
                    }
            }
        }

    companion object {
        const val LOG_BLUETOOTH_ON_CAPTURE =
            "[BTN] Bluetooth turned on — capturing handlebar buttons now"
    }
}
