package br.com.albeto.projection.session

import br.com.albeto.handlebar.HandlebarMode

// Per-mode handlebar behaviour: a behaviour is just the catchers its mode keeps
// (Music: display; Navigate: capture + selector).
// onBluetoothOn() undoes a Bluetooth-OFF suppression when Bluetooth returns mid-session.
interface HandlebarModeBehavior {
    fun start()

    // The static Bluetooth-off log that explains buttons won't work, and a factory that
    // builds the behaviour for a mode.
    companion object {
        const val LOG_BLUETOOTH_OFF =
            "[BTN] Bluetooth off — handlebar buttons will not be captured"

        // The when is an expression, so it must cover every HandlebarMode; a new mode won't
        // compile until it gets a behaviour here.
        fun create(
            mode: HandlebarMode,
            deps: HandlebarDeps,
        ): HandlebarModeBehavior =
            when (mode) {
                HandlebarMode.MUSIC -> DisplayModeBehavior(deps)
                HandlebarMode.NAVIGATE -> NavigateModeBehavior(deps)
            }
    }

    // Bluetooth came back ON mid-session: re-enable whatever a Bluetooth-OFF guard
    // suppressed, so a recoverable OFF doesn't silently cost a live session its catcher.
    fun onBluetoothOn()

    /**
     * Implementations may run this while the catchers are still starting.
     */
    fun stop()
}
