/*
 * Runs display mode's handlebar handling: start() launches the autoplay guard under the session
 * lock unless the session is stopped, onBluetoothOn() only logs, and stop() stops and clears that
 * guard under the same lock.
 */
package br.com.albeto.projection.session

/** Display mode: handlebar buttons go to the phone's player and are not captured.
 *  The only work here is running the autoplay guard. */
internal class DisplayModeBehavior(private val deps: HandlebarDeps) : HandlebarModeBehavior {
    private var autoplay: Stoppable? = null

    override fun start() {
        deps.log("[BTN] display mode — handlebar buttons go to the phone's player (no capture)")
        synchronized(deps.state.lock) {
            if (deps.state.stopped) return
            if (!deps.bluetoothEnabled()) {
                deps.log("[BTN] Bluetooth off — handlebar buttons will not be captured")
            }
            // A guard that fails to start is logged and left null, so a later start() tries again.
            if (autoplay == null) autoplay = try { deps.startAutoplayGuard() } catch (e: Exception) {
                deps.log("[BTN] failed to start the autoplay guard: $e"); null
            }
        }
    }

    override fun onBluetoothOn() {
        if (deps.state.stopped || !deps.isRunning()) return
        deps.log("[BTN] Bluetooth turned on — handlebar buttons go to the phone's player")
    }

    override fun stop() {
        synchronized(deps.state.lock) {
            // Stop errors are ignored and the field is cleared, so a later start() can launch a
            // fresh guard.
            try { autoplay?.stop() } catch (_: Exception) {}
            autoplay = null
        }
    }
}
