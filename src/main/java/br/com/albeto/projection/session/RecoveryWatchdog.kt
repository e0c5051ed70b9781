package br.com.albeto.projection.session

import android.net.Network
import android.os.SystemClock

import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.cleanhost.BikeNetwork
import br.com.albeto.recovery.Action
import br.com.albeto.recovery.Decision
import br.com.albeto.recovery.ProjectionWatchdog
import br.com.albeto.recovery.Side
import br.com.albeto.recovery.Signals

/**
 * The in-process recovery watchdog from [br.com.albeto.recovery]: it samples the live components
 * (AA frame counters, the output pipeline, the dashboard transports) and runs the decisions it
 * gets back.
 */
internal class RecoveryWatchdog(
  private val flags: HomeTestFlags,
  private val log: (String) -> Unit,
  private val state: SessionState,
  private val isRunning: () -> Boolean,
  private val aa: AaProjection,
  private val dash: DashConnection,
  private val link: AaLink,
  private val network: BikeNetwork,
  private val connectedWifi: () -> Network?
) : ProjectionComponent {

  private companion object {
    /** The built-in home test fires one fault at the dashboard every this-many rounds. */
    const val SIMULATION_FLAG_EVERY_ROUNDS = 10

    /**
     * An encoder silent this long is reported in the log and recreated: proof that a projection
     * stall is the app's and not Android Auto's.
     */
    const val ENCODER_STALLED_MS = 5_000L
  }

  private var watchdog: ProjectionWatchdog? = null

  override fun start() {
    // A second start while a watchdog exists is a no-op, so repeated starts never run two
    // watchdogs side by side.
    if (watchdog != null) return
    // Made fresh on every start, so the round count begins again after a stop and start.
    val onceEvery = EveryNth(SIMULATION_FLAG_EVERY_ROUNDS)
    val created = ProjectionWatchdog(
      ::signals,
      ::run,
      {
        if (onceEvery.due()) {
          // The button writes a fault flag; the next watchdog round asks the dashboard for it.
          ProjectionWatchdog.readSimulationFlag(flags, log)
        } else {
          // Rounds that are not due return null, so no fault flag is read for them.
          null
        }
      },
      log
    )
    created.start()
    watchdog = created
  }

  override fun stop() {
    watchdog?.stop()
    // Clearing the field lets a later start build a new watchdog.
    watchdog = null
  }

  /** Samples every component the decision function looks at — one message, one round. */
  internal fun signals(): Signals {
    // Each component is read once, so the null checks and the calls below see the same object.
    val aaReceiver = aa.receiver
    val dashConnector = dash.current()
    // A missing receiver or dashboard reports Long.MAX_VALUE, so it looks silent forever rather
    // than fresh. Running requires isRunning and no stop mark.
    return Signals(
      SystemClock.elapsedRealtime(),
      isRunning() && !state.stopped,
      state.userLeftAa,
      link.sessionLive,
      link.decoding,
      aaReceiver?.msWithoutAaFrame() ?: Long.MAX_VALUE,
      aaReceiver?.msWithoutAaInput() ?: Long.MAX_VALUE,
      network.currentNetwork != null,
      (dashConnector?.activeConnections ?: 0) > 0,
      dashConnector?.reconnecting == true,
      dashConnector?.reconnectExhausted == true,
      dashConnector?.msSinceLastFrame() ?: Long.MAX_VALUE
    )
  }

  /** Turns the decision [d] into work. */
  internal fun run(d: Decision) {
    when (d.action) {
      // Both leave everything as it is; nothing is restarted here.
      Action.NONE, Action.GIVE_UP -> {}

      Action.RESTART_AA -> {
        // A null receiver and a false result both mean no session was restarted.
        if (aa.receiver?.restartSession(d.reason) != true) {
          log("[RECOVERY] there was no Android Auto session to restart")
        }
      }

      Action.RESTART_BIKE -> {
        // Falls back to the connected Wi-Fi when the bike network is not known.
        recreateStalledEncoder()
        val carWifi = network.currentNetwork ?: connectedWifi()
        if (carWifi != null) {
          dash.restart(carWifi)
        } else {
          log("[RECOVERY] no Wi-Fi to restart the bike connection")
        }
      }

      Action.REQUEST_KEYFRAME -> {
        // A stalled encoder cannot produce a keyframe, so it is checked first and recreated
        // instead.
        if (d.side == Side.BIKE && !recreateStalledEncoder()) {
          aa.pipeline?.requestKeyframe("recovery")
        }
      }
    }
  }

  /**
   * Recreates an encoder that has been silent for [ENCODER_STALLED_MS] or longer. Returns whether
   * a recreate was triggered.
   */
  private fun recreateStalledEncoder(): Boolean {
    val pipeline = aa.pipeline ?: return false
    val silentMs = pipeline.msEncoderSilent()
    // The bound is inclusive: exactly 5000 ms of silence counts as stalled.
    if (silentMs < ENCODER_STALLED_MS) return false
    // Integer division rounds down, so 7999 ms is logged as 7 s.
    val silentSeconds = silentMs / 1000
    log("[RECOVERY] warning: the encoder has produced no frame for $silentSeconds s")
    return pipeline.recreateEncoder("no frame for $silentSeconds s")
  }
}
