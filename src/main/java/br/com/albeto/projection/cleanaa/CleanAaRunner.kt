package br.com.albeto.projection.cleanaa

import br.com.albeto.projection.session.AaReceiverHandle
import com.albeto.aareceiver.AndroidAutoReceiver
import com.albeto.aareceiver.AudioDataListener
import com.albeto.aareceiver.ConnectionState
import com.albeto.aareceiver.ConnectionStateListener
import com.albeto.aareceiver.EndReason
import com.albeto.aareceiver.ManeuverDistance
import com.albeto.aareceiver.MicrophoneSource
import com.albeto.aareceiver.NavigationListener
import com.albeto.aareceiver.NextManeuver
import com.albeto.aareceiver.ProtocolTimings
import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.ReceiverHost
import com.albeto.aareceiver.ReceiverLogger
import com.albeto.aareceiver.ReconnectPolicy
import com.albeto.aareceiver.ReconnectTimings
import com.albeto.aareceiver.TurnSide
import com.albeto.aareceiver.wire.Dialer
import java.util.concurrent.ScheduledFuture

/**
 * Drives the clean receiver: a thin runner around [AndroidAutoReceiver].
 *
 * The engine owns the protocol flow. This runner only:
 *
 *  - picks the announcement ([buildConfig], described through [CleanAaAnnouncement]) and hands
 *    the receiver the injected dialer;
 *  - feeds it the log, notifies [events] of session start/end, audio, decoding and guidance,
 *    counts the pictures actually decoded (`decodeFps`), forwards decoded audio in its format,
 *    routes touch, key and knob input, gathers the session statistics, and asks the host to
 *    re-open after a drop.
 *
 * Threads: input goes through the serial [worker]; the engine calls back from its own threads.
 * State touched from several of them is @Volatile or guarded by [lifecycle].
 */
class CleanAaRunner(
    private val log: (String) -> Unit,
    private val events: AaSessionEvents,
    private val video: AaVideoFeed,
    private val buildConfig: () -> ReceiverConfig,
    private val microphone: MicrophoneSource? = null,
    private val dialer: Dialer = AndroidAutoReceiver.loopbackDialer(),
    private val reconnect: ReconnectTimings = CleanAaAnnouncement.RECONNECT,
    private val port: Int = AndroidAutoReceiver.HEAD_UNIT_SERVER_PORT,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val onAudio: ((pcm: ByteArray, rateHz: Int, channels: Int) -> Unit)? = null,
    private val statsEveryMs: Long = STATS_EVERY_MS,
) : AaReceiverHandle, CleanAaInput {
  @Volatile override var onSessionEnded: ((userExit: Boolean) -> Unit)? = null

  private val lifecycle = Any() // receiver + stopped, behind one monitor
  @Volatile private var receiver: AndroidAutoReceiver? = null // written under lifecycle; read cross-thread
  @Volatile private var stopped = false
  @Volatile private var reopenRequested = false

  // Counters + tracked state: written on the engine's threads, read by the
  // statistics timer.
  @Volatile private var sessionUp = false
  private val sessionEndLock = Any() // makes the check-and-clear of sessionUp atomic
  private var connections = 0
  private var failedDials = 0

  // The single serial worker for input forwarding and the statistics timer.
  private val worker = SerialWorker("aa-clean-input", log)

  private val touches = TouchPointers() // input worker
  private val rate = DecodeRate()
  @Volatile private var statsTask: ScheduledFuture<*>? = null

  // The evidence the statistics line reads.
  private val stats = CleanAaStats(nowMs)
  @Volatile private var decodedThisSession = false
  @Volatile private var lastAudioNoteMs = 0L // written from the audio callback
  @Volatile private var audioFormat: Pair<Int, Int>? = null // sample rate and channel count of the session

  // Protocol timings of the current session, used to explain an idle timeout.
  @Volatile private var timings: ProtocolTimings = CleanAaAnnouncement.TIMINGS
  @Volatile private var lastNight: Boolean? = null

  /** Which receiver is live — null before start and after stop. */
  val liveReceiver: AndroidAutoReceiver? get() = receiver

  /**
   * Create and start a clean receiver. Does nothing while one is running or
   * after [stop].
   */
  override fun start() {
    synchronized(lifecycle) {
      if (receiver != null || stopped) return

      val config = buildConfig()
      log("[AA] clean receiver: announcing ${CleanAaAnnouncement.describe(config)}")

      // The video feed is started before the receiver exists, so it is ready when the receiver is
      // given it as its sink.
      video.start()
      receiver =
          AndroidAutoReceiver(
              config = config,
              host = host(),
              dialer = dialer,
              reconnectPolicy = ReconnectPolicy(reconnect),
          )
      log("[AA] dialing the head unit server :$port")
      // The field is assigned before start() so engine callbacks, such as beginSession() reading
      // currentConfig, find this receiver.
      receiver!!.start()
    }
  }

  /**
   * Shut down for good: drop queued input, stop the receiver, close the video
   * feed and close the session's books.
   */
  override fun stop() {
    synchronized(lifecycle) {
      // Set first, so start(), restartSession() and askToReopen() refuse from now on, even while
      // the receiver is still stopping.
      stopped = true
      // Closing the worker before stopping the receiver keeps queued keys, touches and knob steps
      // from reaching a receiver being torn down.
      worker.close() // drop queued input first
      val toClose = receiver
      receiver = null
      if (toClose != null) {
        try {
          toClose.stop()
        } catch (e: Exception) {
          // Teardown must not throw.
          log("[AA] stopping the clean receiver failed: ${e.javaClass.simpleName}")
        }
      }
      video.close()
      endSessionOnce()
    }
  }

  /**
   * Apply a fresh configuration: in place when the receiver accepts it,
   * otherwise by stopping and starting a connected receiver. Returns whether
   * a live session was restarted.
   */
  override fun restartSession(reason: String): Boolean =
      synchronized(lifecycle) {
        val running = receiver ?: return@synchronized false
        if (stopped) return@synchronized false
        // Captured before reconfigure(), because the return value reports whether a live session
        // was affected.
        val wasConnected = running.state in CONNECTED_STATES
        val newConfig =
            try {
              buildConfig()
            } catch (e: Exception) {
              // Keep the running announcement instead of failing the restart.
              log(
                  "[AA] no new configuration for the restart (${e.javaClass.simpleName}):" +
                      " keeping the running one",
              )
              running.currentConfig
            }
        // In-place first; false means a full stop+start is needed.
        if (running.reconfigure(newConfig)) {
          log("[AA] restarting Android Auto with ${CleanAaAnnouncement.describe(newConfig)}:" +
              " $reason" +
              if (wasConnected) "" else " (no session yet: used by the next one)",
          )
          return@synchronized wasConnected
        }
        // A receiver that is still dialing is left alone; its next connection builds from the
        // config it now holds.
        if (!wasConnected) return@synchronized false // nothing running: next start applies it
        log("[AA] restarting the Android Auto session: $reason")
        running.stop()
        running.start()
        true
      }

  /** Ask for a re-open; read by [askToReopen] after the session-ended callback. */
  override fun reopenAfterExit() {
    reopenRequested = true
  }

  /** The idle watchdog's input from the AA side (see [AaVideoFeed]). */
  override fun msWithoutAaFrame(): Long = video.msWithoutPicture()

  /** The idle watchdog's input from the AA side (see [AaVideoFeed]). */
  override fun msWithoutAaInput(): Long = video.msWithoutInput()

  // --- input forwarding (input worker thread only) ------------------------

  /** Press, hold for [KEY_HOLD_MS], then release the key. */
  override fun key(keyCode: Int) {
    worker.post("key") {
      val live = receiver
      if (live != null && live.sendKey(keyCode, true)) {
        try { Thread.sleep(KEY_HOLD_MS) } catch (e: InterruptedException) {
          // Restores the interrupt flag and skips the release, since the hold was cut short.
          Thread.currentThread().interrupt()
          return@post
        }
        // Guard the current receiver: stop() can swap it during the hold.
        if (receiver === live && !live.sendKey(keyCode, false)) {
          log("[AA] key $keyCode release not sent (input channel closed)")
        }
      } else {
        log("[AA] key $keyCode not sent (input channel not open or key unknown)")
      }
    }
  }

  override fun scroll(delta: Int) {
    // A zero step is dropped before it is queued.
    if (delta == 0) return
    worker.post("knob step") {
      if (!(receiver?.rotate(delta) ?: false)) {
        log("[AA] knob step not sent (input channel not open)")
      }
    }
  }

  override fun touch(action: Int, pointerId: Int, x: Int, y: Int) {
    // View coordinates -> a touch event with all tracked pointers.
    worker.post("touch") {
      val prepared = touches.onTouch(action, pointerId, x, y)
      // Null means the tracker has nothing to send for this action.
      if (prepared != null) {
        receiver?.sendTouch(prepared.action, prepared.pointers, prepared.actionIndex)
      }
    }
  }

  override fun night(isNight: Boolean) {
    worker.post("map style") {
      // lastNight starts as null, so the first call always sends a style; after that, a repeated
      // value is not sent again.
      if (lastNight != isNight) {
        lastNight = isNight
        receiver?.setNight(isNight)
        log("[AA] map style: " + if (isNight) "night" else "day")
      }
    }
  }

  // --- presentation facts from the video feed ------------------------------

  /**
   * Decoded-picture facts from the video feed: the first one of a session is
   * reported to [events], each one to the receiver, and the decode rate is
   * logged when [rate] has a new value.
   */
  fun onPictures(count: Int) {
    if (!decodedThisSession) {
      decodedThisSession = true
      events.decoding()
    }
    receiver?.reportFrameDecoded()
    rate.onPictures(count, nowMs())?.let { log(CleanAaLog.decodeFps(it)) }
  }

  // --- receiver plumbing ----------------------------------------------------

  /** Ports onto this runner's pipeline. */
  private fun host(): ReceiverHost {
    return ReceiverHost(
        videoSink = video,
        navigationListener = Navigation(),
        stateListener = States(),
        microphone = microphone,
        // The timestamp is null for some audio (type 1), which is forwarded all the same.
        audioListener = AudioDataListener { _, pcm ->
          noteAudio()
          // Audio is forwarded only with a known format.
          val format = audioFormat
          if (format != null) onAudio?.invoke(pcm, format.first, format.second)
        },
        logger =
            object : ReceiverLogger {
              override fun frame(
                  inbound: Boolean,
                  channel: Int,
                  flags: Int,
                  plaintextLength: Int,
                  messageType: Int,
              ) {
                // Only inbound frames with a known message type (not negative) are counted in the
                // statistics.
                if (inbound && messageType >= 0) stats.onMessage(channel, messageType)
              }

              override fun event(message: String) = log("[AA] $message")
            },
        // A head-unit drop calls this; true re-opens.
        reopenAfterUserExit = ::askToReopen,
    )
  }

  /**
   * A projection session began: reset the tracked state, take timings and
   * audio format from the receiver's current config, and start the
   * statistics timer.
   */
  private fun beginSession() {
    connections++
    touches.reset()
    rate.reset()
    video.resetClocks()
    // Lets onPictures() report decoding() once more for the new session.
    decodedThisSession = false
    receiver?.currentConfig?.let {
      timings = it.timings
      val sink = it.audioSink
      // Without an audio sink in the config, the format stays null and no audio is forwarded to
      // onAudio.
      audioFormat = if (sink != null) sink.sampleRate to sink.channelCount else null
      stats.begin(it)
    }
    // Set before the timer starts, so its first tick logs; endSessionOnce() clears it to silence
    // ticks still queued.
    sessionUp = true
    // A session that begins without a clean end of the previous one must not leave a second timer
    // logging.
    statsTask?.cancel(false)
    // The statistics run on the serial worker; [sessionUp] is checked there.
    statsTask = worker.every(statsEveryMs, "connection statistics") {
      if (sessionUp) log(stats.line())
    }
    log(CleanAaLog.handshakeOk(connections))
    events.sessionStarted(this)
  }

  /** Close the session's books once, whichever path ends it. */
  private fun endSessionOnce() {
    // Both stop() and the engine's end callback land here; once sessionUp is false, a second call
    // returns without logging or notifying again.
    synchronized(sessionEndLock) {
      if (!sessionUp) return
      sessionUp = false
    }
    statsTask?.cancel(false)
    statsTask = null
    log(stats.line())
    touches.reset()
    events.sessionEnded()
  }

  /**
   * Ask the host whether to re-open after a drop: the session-ended listener
   * may call [reopenAfterExit] while it runs.
   */
  private fun askToReopen(): Boolean {
    // Cleared before the listener runs, so only a reopenAfterExit() made during this callback
    // counts and an older request is never reused.
    reopenRequested = false
    if (stopped) return false
    // A drop handed to the host is reported as a user exit; the listener decides through
    // reopenAfterExit() whether the receiver re-opens.
    notifyEnded(userExit = true)
    // Checked again because stop() can run while the listener is being called; a stopped runner
    // never asks to re-open.
    if (reopenRequested && !stopped) return true
    return false
  }

  private fun notifyEnded(userExit: Boolean) {
    try {
      onSessionEnded?.invoke(userExit)
    } catch (e: Exception) {
      // A callback failure must not unwind the receiver with it.
      log("[AA] session-ended listener failed: ${e.javaClass.simpleName}")
    }
  }

  /** At most one liveness note per [AUDIO_NOTE_EVERY_MS] while AA audio flows. */
  private fun noteAudio() {
    val now = nowMs()
    // With a 1000 ms spacing, buffers at 0, 400 and 1200 ms give notes at 0 and 1200 ms only.
    if (now - lastAudioNoteMs < AUDIO_NOTE_EVERY_MS) return
    lastAudioNoteMs = now
    events.audioActive()
  }

  /** Routes the engine's navigation facts to the session's events. */
  private inner class Navigation : NavigationListener {
    override fun onGuidanceChanged(active: Boolean) = events.guidance(active)

    override fun onNavigationFocusRequested(type: Int) {
      log(CleanAaLog.navFocus(type))
      events.navigationFocus(type)
    }

    override fun onNavigationFeed(started: Boolean) {
      log("[NAV] navigation feed " + if (started) "started" else "stopped")
      events.navigationFeed(started)
    }

    override fun onNextManeuver(maneuver: NextManeuver) {
      val side =
          when (maneuver.side) {
            TurnSide.LEFT -> " left"
            TurnSide.RIGHT -> " right"
            TurnSide.UNSPECIFIED -> ""
          }
      // For example, a type named X on the RIGHT side gives "X right"; an UNSPECIFIED side adds
      // nothing.
      events.nextTurn(maneuver.type.name + side)
    }

    override fun onDistance(distance: ManeuverDistance) =
        events.distance(distance.meters ?: UNKNOWN_DISTANCE)
  }

  private inner class States : ConnectionStateListener {
    override fun onStateChanged(to: ConnectionState) {
      when (to) {
        ConnectionState.AWAITING_VERSION -> { // connected to the head unit server
          // Clearing the count here re-arms the 20-failure hint and lets onNextDialScheduled()
          // announce redials.
          failedDials = 0
          events.serverSilent(false)
          log("[AA] connected to the head unit server :$port")
        }
        ConnectionState.AWAITING_DISCOVERY -> beginSession()
        ConnectionState.RUNNING -> {
          log("[AA] Android Auto asked for our announcement: session running")
        }
        else -> {}
      }
    }

    override fun onDialFailed(cause: String) {
      // Attempts 1 to 19 are logged one by one, the 20th also reports the server as silent, and
      // from the 21st on only a tally is logged.
      failedDials++
      when {
        // The early attempts are logged one by one ...
        failedDials < DIAL_FAILS_FOR_USER_HINT ->
          log(CleanAaLog.dialFailed(port, failedDials, cause))
        // ... then the head unit is reported as never answering ...
        failedDials == DIAL_FAILS_FOR_USER_HINT -> {
          log(CleanAaLog.dialFailed(port, failedDials, cause))
          log(CleanAaLog.neverAnswered(port))
          events.serverSilent(true)
        }
        // ... and later attempts log a short tally.
        else -> log(CleanAaLog.stillNoAnswer(port, failedDials))
      }
    }

    override fun onSessionEnded(reason: EndReason, detail: String?) {
      log("[AA] Android Auto connection closed: ${reason.name.lowercase()}" +
          (detail?.let { " ($it)" } ?: ""))
      when (reason) {
        EndReason.IDLE_TIMEOUT ->
          log(CleanAaLog.readTimeout(timings.idleLimitMs(stats.pingsAnswered) / 1000))
        EndReason.VERSION_TIMEOUT -> log(CleanAaLog.versionFailed())
        else -> {}
      }
      // Runs before the listener is notified, so the final statistics line and sessionEnded() come
      // first.
      endSessionOnce()
      // Drops that the host must handle get userExit = false; a user exit or a stopped runner
      // sends no second notification.
      if (reason != EndReason.USER_EXIT && !stopped) notifyEnded(false)
    }

    override fun onNextDialScheduled(delayMs: Long) {
      // Only announced after a connection, not during a failing dial loop.
      if (failedDials == 0) log("[AA] dialing Android Auto again in ${delayMs / 1000} s")
    }
  }

  private companion object {
    const val DIAL_FAILS_FOR_USER_HINT = 20

    const val KEY_HOLD_MS = 100L // press -> hold -> release
    const val AUDIO_NOTE_EVERY_MS = 1000L
    const val STATS_EVERY_MS = 30_000L // statistics line cadence
    const val UNKNOWN_DISTANCE = -1 // distance reported when the engine has none
    // The states in which a connection to the head unit is up.
    val CONNECTED_STATES = setOf(
        ConnectionState.AWAITING_VERSION,
        ConnectionState.TLS_HANDSHAKE,
        ConnectionState.AWAITING_DISCOVERY,
        ConnectionState.RUNNING,
    )
  }
}
