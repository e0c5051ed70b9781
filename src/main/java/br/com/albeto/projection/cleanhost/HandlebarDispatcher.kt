/*
 * Handles handlebar input: raw arrow and Enter events become gestures, the gesture's configured
 * action is routed through GestureRouter, and the resulting action is sent to a HandlebarTarget as
 * a scroll, a key code or a navigateHome call. Blocked, empty and no-session cases are logged or
 * dropped before anything is performed. After HOME, delayed auto-scrolls are queued through later,
 * each guarded by a generation counter that reset bumps, so pending steps from before a reset do
 * nothing. The dispatcher also keeps an assumed app-grid state and tells the target only when it
 * flips.
 */
package br.com.albeto.projection.cleanhost

import br.com.albeto.handlebar.AppGridState
import br.com.albeto.handlebar.EmergencyExit
import br.com.albeto.handlebar.GestureRouter
import br.com.albeto.handlebar.HandlebarAction
import br.com.albeto.handlebar.HandlebarGesture
import br.com.albeto.handlebar.HandlebarMap
import com.albeto.bikelink.buttons.HandlebarEvent

/**
 * Turns a [HandlebarEvent] into a [HandlebarGesture], runs it through [GestureRouter] (focus
 * nudges, toggles and [EmergencyExit]) and then performs the action on the [HandlebarTarget].
 *
 * Delays go through the injected `later`, so it never touches `Handler`/`Looper`.
 */
internal class HandlebarDispatcher(
    private val target: HandlebarTarget,
    /** Effective binding. */
    private val actionOf: (HandlebarGesture) -> HandlebarAction,
    private val later: (delayMs: Long, run: () -> Unit) -> Unit,
    private val log: (String) -> Unit,
    private val report: (HandlebarGesture, HandlebarAction) -> Unit = { _, _ -> },
    private val router: GestureRouter = GestureRouter(),
    private val navigateHome: () -> Unit = {},
) {

    /** Invalidates pending [EmergencyExit] steps on [reset]. */
    private var generation = 0

    /** Our assumption about whether Android Auto is showing the app grid, mirrored to the target. */
    private var gridOpen = false

    /** Maps a raw handlebar event to a gesture and handles it. */
    fun onEvent(event: HandlebarEvent, nowMs: Long) {
        // Arrows map straight to gestures; an Enter count with no gesture in HandlebarMap returns
        // early and does nothing.
        val gesture = when (event) {
            HandlebarEvent.ArrowUp -> HandlebarGesture.NAV_BACK
            HandlebarEvent.ArrowDown -> HandlebarGesture.NAV_FWD
            is HandlebarEvent.Enter -> HandlebarMap.enterGesture(event.count) ?: return
        }
        onGesture(gesture, nowMs)
    }

    /** Entry point for an already classified [gesture]. */
    fun onGesture(gesture: HandlebarGesture, nowMs: Long) {
        val action = actionOf(gesture)
        // The router is consulted even when the session is not ready, so its state advances for
        // gestures that end up ignored.
        val routed = router.route(gesture, action, nowMs)
        val act = routed.action
        // BLOCKED is checked before NONE, so a blocked gesture is always explained in the log even
        // if its action is empty.
        if (routed.kind == GestureRouter.Kind.BLOCKED) {
            // Right after HOME the focus may still be on Exit: tell the rider why nothing happened.
            log(
                "[BTN] ${gesture.logLabel} ignored: right after HOME the focus may still be on Exit",
            )
            return
        }
        if (act == HandlebarAction.NONE) return
        if (!target.ready) {
            log("[BTN] ${gesture.logLabel} ignored: no Android Auto session")
            return
        }
        // The order is performing the action, marking the target used, then telling the exit
        // logic; HOME scheduling and the grid update come only after the action really ran.
        perform(act)
        target.used(nowMs)
        router.exit.onPerformed(act)
        // After HOME, schedule the emergency-exit scrolls.
        if (act == HandlebarAction.HOME) afterHome(nowMs)
        // Track whether the app grid is open and tell the target when that changes.
        val nowOpen = AppGridState.after(act, gridOpen)
        // Example: if AppGridState.after reports the grid open while gridOpen is false, the target
        // gets appGridOpen(true) once; repeating the same state sends nothing.
        if (nowOpen != gridOpen) {
            gridOpen = nowOpen
            target.appGridOpen(nowOpen)
        }
        log("[BTN] ${gesture.logLabel} → ${act.logLabel}${note(routed.kind)}")
        report(gesture, act)
    }

    /** Invalidates pending exit steps, resets the router and closes the assumed app grid. */
    fun reset() {
        // Bumping the counter makes every queued exit step from afterHome see a mismatch and skip.
        generation++
        router.reset()
        if (gridOpen) {
            gridOpen = false
            target.appGridOpen(false)
        }
    }

    /** Performs one action on the target; [HandlebarAction.NAVIGATE_HOME] runs [navigateHome]. */
    private fun perform(action: HandlebarAction) {
        when (action) {
            HandlebarAction.KNOB_FORWARD -> target.scroll(+1)
            HandlebarAction.KNOB_BACK -> target.scroll(-1)
            HandlebarAction.SELECT -> target.key(Keys.ENTER)
            HandlebarAction.BACK -> target.key(Keys.BACK)
            HandlebarAction.HOME -> target.key(Keys.HOME)
            HandlebarAction.MAP -> target.key(Keys.NAVIGATION)
            HandlebarAction.MUSIC -> target.key(Keys.MEDIA)
            HandlebarAction.PHONE -> target.key(Keys.TEL)
            HandlebarAction.ASSISTANT -> target.key(Keys.ASSISTANT)
            HandlebarAction.DPAD_UP -> target.key(Keys.UP)
            HandlebarAction.DPAD_DOWN -> target.key(Keys.DOWN)
            HandlebarAction.DPAD_LEFT -> target.key(Keys.LEFT)
            HandlebarAction.DPAD_RIGHT -> target.key(Keys.RIGHT)
            HandlebarAction.NAVIGATE_HOME -> navigateHome()
            HandlebarAction.NONE -> Unit
        }
    }

    /** After HOME: registers it with the exit and schedules one auto-scroll per exit step. */
    private fun afterHome(nowMs: Long) {
        router.exit.registerHome(nowMs)
        // The generation is captured at scheduling time; each delayed step compares it with the
        // field when it runs.
        val generation = this.generation
        // One callback is queued per entry in STEPS_AFTER_HOME_MS, each scrolling forward by one
        // step and telling the nudge logic the scroll was automatic.
        for (delayMs in EmergencyExit.STEPS_AFTER_HOME_MS) {
            later(delayMs) {
                // A reset or a lost session cancels the remaining steps.
                if (generation == this.generation && target.ready) {
                    target.scroll(+1)
                    router.nudge.onAutoScroll()
                }
            }
        }
    }

    // CONFIGURED adds no suffix; BLOCKED never reaches the log line that uses this.
    private fun note(kind: GestureRouter.Kind): String =
        when (kind) {
            GestureRouter.Kind.NUDGE_TO_BAR -> " (focus to the bottom bar)"
            GestureRouter.Kind.NUDGE_BACK -> " (focus back to the screen)"
            GestureRouter.Kind.TOGGLE -> " (Map ⇆ home)"
            GestureRouter.Kind.CONFIGURED, GestureRouter.Kind.BLOCKED -> ""
        }

    /** Key codes sent to Android Auto. */
    object Keys {
        /**
         * The arrow, Enter, Back and Home values match the Android KeyEvent key codes of the same
         * names.
         */
        const val UP = 19
        const val DOWN = 20
        const val LEFT = 21
        const val RIGHT = 22
        const val ENTER = 23
        const val BACK = 4
        const val HOME = 3
        /** Sent for [HandlebarAction.MAP]. */
        const val NAVIGATION = 65538
        /** Sent for [HandlebarAction.MUSIC]. */
        const val MEDIA = 65537
        /** Sent for [HandlebarAction.PHONE]. */
        const val TEL = 65540
        /** Sent for [HandlebarAction.ASSISTANT]. */
        const val ASSISTANT = 84
    }
}
