/*
 * Connects handlebar buttons to Android Auto. The capture reports each media command through its
 * host callback, the interpreter turns commands into events, and the dispatcher turns those events
 * into keys, scrolls or home navigation on the link. Decisions that depend on time run on the main
 * looper: after each command or tick, the next tick is posted for the interpreter's deadline. The
 * gesture simulation feeds gestures straight into the same dispatcher. In calibration mode nothing
 * is sent to Android Auto and going home is skipped. The companion tracks the live calibrating and
 * projecting instances.
 */
package br.com.albeto.projection.cleanhost

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import br.com.albeto.handlebar.GestureSimulation
import br.com.albeto.handlebar.GoTo
import br.com.albeto.handlebar.HandlebarEvents
import br.com.albeto.handlebar.HandlebarMap
import br.com.albeto.handlebar.HandlebarPrefs
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.session.Stoppable

import com.albeto.apphost.handlebar.HandlebarCapture
import com.albeto.apphost.handlebar.HandlebarCaptureConfig
import com.albeto.apphost.handlebar.HandlebarCaptureHost
import com.albeto.apphost.handlebar.HandlebarCommand
import com.albeto.bikelink.buttons.HandlebarInterpreter
import com.albeto.bikelink.buttons.HandlebarTimings
import com.albeto.bikelink.buttons.MediaCommand

/**
 * O manubrio para o service limpo: um facade pequeno por cima de
 * [HandlebarDispatcher], do [HandlebarInterpreter] e do [HandlebarCapture].
 */
class CleanHandlebar(
    context: Context,
    private val log: (String) -> Unit,
    private val link: AaLink,
    private val calibration: Boolean = false,
) : Stoppable {

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /**
     * Timings come from the active dash description. If reading it throws, the interpreter is
     * built with its default timings.
     */
    private val interpreter = try {
        val timings = ActiveDash.spec.description.run {
            HandlebarTimings(buttonDecisionWindowMs.toLong(), buttonEchoWindowMs.toLong())
        }
        HandlebarInterpreter(timings)
    } catch (_: Exception) {
        HandlebarInterpreter()
    }

    /**
     * The report callback marks the gesture as seen in prefs and emits the gesture and action
     * names as an event.
     */
    private val dispatcher = HandlebarDispatcher(
        target = if (calibration) SilentTarget else LinkTarget(link),
        actionOf = { gesture -> HandlebarPrefs.action(app, gesture) },
        later = { delayMs, block -> main.postDelayed({ block() }, delayMs) },
        log = log,
        report = { gesture, action ->
            HandlebarPrefs.markSeen(app, gesture)
            HandlebarEvents.emit(gesture.name, action.name)
        },
        navigateHome = { if (!calibration) GoTo.home(app, log) },
    )

    /**
     * Gestures are stamped with elapsedRealtime, which is the same clock the tick path uses.
     */
    private val simulation = GestureSimulation(
        log = log,
        handler = main,
        calibration = calibration,
        link = link,
        isStopped = { stopped },
        dispatch = { gesture -> dispatcher.onGesture(gesture, SystemClock.elapsedRealtime()) },
    )

    /**
     * Only one Runnable instance exists, so that removeCallbacks can cancel the tick that is
     * pending.
     */
    private val tick = Runnable { onTick() }

    /**
     * stop writes this flag and the simulation reads it through isStopped. Volatile makes the
     * write visible across threads.
     */
    @Volatile
    private var stopped = false

    /**
     * The notification text and legend are computed once, here at construction, so later pref
     * changes do not update them.
     */
    private val capture = HandlebarCapture(
        context = app,
        host = object : HandlebarCaptureHost {
            override val isAndroidAutoLive: Boolean get() = link.sessionLive

            override val isBikeLinkDeliveringVideo: Boolean get() = AndroidAutoService.proberStreaming

            override fun onCommand(command: HandlebarCommand, timeMs: Long) {
                this@CleanHandlebar.onCommand(command, timeMs)
            }
        },
        config = HandlebarCaptureConfig(
            channelId = "albeto_handlebar",
            channelName = "Botões do guidão",
            notificationId = HandlebarTexts.NOTIFICATION_ID,
            smallIconRes = android.R.drawable.ic_menu_compass,
            notificationTitle = "SK Rider — botões do guidão",
            notificationText = notificationText(),
            neutralTitle = "Enter do guidão",
            neutralLegend = legend(),
            neutralAlbum = "SK Rider",
        ),
        listener = { event -> CleanHostLog.capture(event)?.let(log) },
    )

    /**
     * A projecting start first stops any calibration instance, which shuts down that instance's
     * capture. It also tells the capture whenever Android Auto audio starts.
     */
    fun start() {
        if (calibration) {
            calibrating = this
        } else {
            calibrating?.stop()
            projecting = this
            link.onAaAudio = { capture.onAndroidAutoAudioStarted() }
        }
        capture.start()
        simulation.start()
    }

    /**
     * Only the first call has any effect. The companion slot is cleared only if it still points to
     * this instance, so a newer instance stays registered.
     */
    override fun stop() {
        if (stopped) return
        stopped = true
        if (calibration) {
            if (calibrating === this) calibrating = null
        } else {
            if (projecting === this) projecting = null
            link.onAaAudio = null
        }
        simulation.stop()
        capture.shutdown()
        // Cancelling the tick and resetting the dispatcher are posted to the main looper. That way
        // they run on the same thread as ticks and dispatches.
        main.post {
            main.removeCallbacks(tick)
            dispatcher.reset()
        }
    }

    /**
     * MediaCommand.valueOf throws if no constant has the command's name. All events share the
     * command's timestamp, and a tick is scheduled afterwards.
     */
    private fun onCommand(command: HandlebarCommand, timeMs: Long) {
        for (event in interpreter.onCommand(MediaCommand.valueOf(command.name), timeMs)) {
            dispatcher.onEvent(event, timeMs)
        }
        scheduleTick()
    }

    private fun onTick() {
        val nowMs = SystemClock.elapsedRealtime()
        for (event in interpreter.onTick(nowMs)) dispatcher.onEvent(event, nowMs)
        scheduleTick()
    }

    /**
     * With a deadline of 1200 and a current time of 1250, the delay is coerced to 0 and the tick
     * runs at once. A null deadline leaves no tick pending.
     */
    private fun scheduleTick() {
        main.removeCallbacks(tick)
        interpreter.deadlineMs?.let { deadline ->
            main.postDelayed(tick, (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        }
    }

    /**
     * If the dash spec cannot be read, the notification text is empty.
     */
    private fun notificationText(): String = try {
        HandlebarTexts.notificationText(ActiveDash.spec.description.arrowsOnlyWhileHeld)
    } catch (_: Exception) {
        ""
    }

    /**
     * The legend lists only the gestures already seen, each with its configured action. It falls
     * back to an empty string if building it throws.
     */
    private fun legend(): String = try {
        HandlebarMap.dashSummary(HandlebarPrefs.seen(app)) { gesture ->
            HandlebarPrefs.action(app, gesture)
        }
    } catch (_: Exception) {
        ""
    }

    companion object {
        @Volatile
        private var calibrating: CleanHandlebar? = null

        @Volatile
        private var projecting: CleanHandlebar? = null

        /**
         * This is true while a non-calibration instance sits between start and stop.
         */
        val projectionCapturing: Boolean
            get() = projecting != null
    }

    /** Entrega teclas e rolagem ao Android Auto pelo link. */
    private class LinkTarget(private val link: AaLink) : HandlebarTarget {
        /**
         * The target is ready only once the link has sinks. Until then, key and scroll do nothing.
         */
        override val ready: Boolean get() = link.sinks != null
        override fun key(keyCode: Int) = link.sinks?.key?.invoke(keyCode) ?: Unit
        override fun scroll(delta: Int) = link.sinks?.scroll?.invoke(delta) ?: Unit
        override fun appGridOpen(open: Boolean) { link.appGridOpen = open }
        override fun used(nowMs: Long) { link.lastHandlebarButtonMs = nowMs }
    }

    /** Na calibração: não manda nada ao Android Auto. */
    private object SilentTarget : HandlebarTarget {
        /**
         * It always reports ready, and every output is dropped.
         */
        override val ready = true
        override fun key(keyCode: Int) = Unit
        override fun scroll(delta: Int) = Unit
        override fun appGridOpen(open: Boolean) = Unit
        override fun used(nowMs: Long) = Unit
    }
}
