/*
 * Once started, a tick runs on the main handler every second and passes the current time, the bike
 * connection and whether the projection was started manually (the inverse of `startedByAuto`) to
 * the deadline. GONE and BACK set `link.bikeGone` and notify `onGoneChanged`. The stop events call
 * `stopService` and end the loop. Wi-Fi search results are also posted to main, so the tick and
 * the search updates reach the deadline on the same thread.
 */
package br.com.albeto.projection.session

import android.os.Handler
import android.os.SystemClock

import br.com.albeto.autoconnect.AutoConnect
import br.com.albeto.connection.BikeEvent
import br.com.albeto.connection.BikeGoneDeadline

// Connection watchdog: the bike-gone decision ([BikeGoneDeadline]) polled once a second on the
// main handler. It marks the link gone/back and stops the service when the deadline expires.
class BikeGoneWatch(
    private val log: (String) -> Unit,
    private val main: Handler,
    private val state: SessionState,
    private val link: AaLink,
    private val bikeConnected: () -> Boolean,
    // Called whenever the bike goes or comes back.
    private val onGoneChanged: () -> Unit,
    private val stopService: () -> Unit,
    private val startedByAuto: () -> Boolean = { AutoConnect.projectionStartedByAuto() },
) : ProjectionComponent {
    private val deadline = BikeGoneDeadline()

    // 1 Hz tick; stops rescheduling itself once the service is told to stop.
    private val tick =
        object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop for good after the service is told to
                // stop.
                if (state.stopped) return
                val event =
                    deadline.evaluate(
                        SystemClock.elapsedRealtime(),
                        bikeConnected(),
                        !startedByAuto(),
                    )
                when (event) {
                    BikeEvent.GONE -> {
                        link.bikeGone = true
                        log("[CONNECTION] bike gone — waiting for it to come back (stopping in 3 min)")
                        onGoneChanged()
                    }

                    BikeEvent.BACK -> {
                        link.bikeGone = false
                        log("[CONNECTION] bike back")
                        onGoneChanged()
                    }

                    BikeEvent.STOP, BikeEvent.STOP_IGNITION_OFF -> {
                        // The gone flag is cleared before the service is stopped, so the link is
                        // not left marked as gone.
                        link.bikeGone = false
                        log(
                            if (event == BikeEvent.STOP_IGNITION_OFF) {
                                "[CONNECTION] bike Wi-Fi gone twice after the bike went away — ignition off, disconnecting"
                            } else {
                                "[CONNECTION] bike gone for 3 min — projection stopped"
                            },
                        )
                        stopService()
                        return
                    }

                    // The bike never connected, so `bikeGone` is left unchanged.
                    BikeEvent.STOP_NEVER_CONNECTED -> {
                        log("[CONNECTION] never reached the dash in 10 min — stopping to save battery")
                        stopService()
                        return
                    }

                    BikeEvent.NONE -> Unit
                }
                // Only NONE, GONE and BACK reach this line, because every stop branch returns
                // before it.
                main.postDelayed(this, 1000)
            }
        }

    // Feeds the bike Wi-Fi search result into the deadline, on main.
    fun onBikeWifiSearchResult(found: Boolean) {
        main.post {
            // A search result that arrives after stop is dropped and never reaches the deadline.
            if (state.stopped) return@post
            if (found) {
                deadline.onBikeWifiFound(SystemClock.elapsedRealtime())
            } else {
                deadline.onBikeWifiNotFound()
            }
        }
    }

    val gone: Boolean get() = deadline.gone

    override fun start() {
        // Removing the tick first means a second `start` restarts the one-second delay rather than
        // running two loops at double the rate.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1000)
    }

    override fun stop() {
        main.removeCallbacks(tick)
    }
}
