package br.com.albeto.projection.session

import android.os.SystemClock
import br.com.albeto.navigation.NavGuidanceTracker

// Composes system-nav status + car-cluster turn/distance + cluster-stop through the
// shared state machine in [br.com.albeto.navigation.NavGuidanceTracker]; this is the
// glue that injects the real clock and logs the lines the tracker emits.
class NavGuidance(
    private val log: (String) -> Unit,
    // Monotonic clock (ms). Default is the production elapsedRealtime.
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Written only inside emit, under the instance lock; @Volatile lets callers read it without
    // taking that lock.
    @Volatile
    var active: Boolean = false
        private set

    private val tracker = NavGuidanceTracker()

    @Synchronized
    fun onStatus(code: Int) = emit(tracker.onStatus(code, now()))

    @Synchronized
    fun onTurn(label: String) = emit(tracker.onTurn(label, now()))

    @Synchronized
    fun onDistance(meters: Int) = emit(tracker.onDistance(meters, now()))

    @Synchronized
    fun onClusterStop() = emit(tracker.onClusterStop())

    @Synchronized
    fun tick() = emit(tracker.tick(now()))

    @Synchronized
    fun reset(reason: String) = emit(tracker.reset(reason))

    // Called only from synchronized methods, so active matches the tracker after every event. A
    // throwing log is swallowed per line, so the later lines are still logged and the event call
    // doesn't fail.
    private fun emit(lines: List<String>) {
        active = tracker.active
        lines.forEach {
            try {
                log(it)
            } catch (e: Exception) {
            }
        }
    }

    private fun now(): Long = clock()
}
