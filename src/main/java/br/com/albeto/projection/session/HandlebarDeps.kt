package br.com.albeto.projection.session

// What the mode behaviours reach in on: the session state + a logger (to guard and log),
// whether the session is still running, the Bluetooth check, and the catchers to spawn
// (Stoppable refs let the behaviour keep the handle).
class HandlebarDeps(
    val log: (String) -> Unit,
    val state: SessionState,
    val isRunning: () -> Boolean,
    val bluetoothEnabled: () -> Boolean,
    val startCapture: () -> Stoppable,
    val startNavSelector: () -> Stoppable,
    val startAutoplayGuard: () -> Stoppable? = { null },
)
