package br.com.albeto.projection.navapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import br.com.albeto.projection.HomeTestFlags
import br.com.albeto.projection.session.AaLink
import br.com.albeto.projection.video.CanvasCapture
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Opens the preferred nav app from the dash's own app grid, through Android
 * Auto, once per session.
 *
 * Scene recognition runs locally on captured canvas frames (`ScreenRecognizer`):
 * the bar check and every grid step score the visible icon against reference
 * icons. Gestures go out as key and scroll events through the session sinks;
 * progress shows in the log and in [state].
 *
 * Thread model: one daemon thread per selector. A dropped Android Auto session,
 * handlebar activity or a stop cancels the current attempt.
 */
class NavAppSelector(
    private val ctx: Context,
    private val log: (String) -> Unit,
    private val link: AaLink,
) {
    companion object {
        const val OFF = "off"
        const val SEARCHING = "searching"
        const val OK = "ok"
        const val SWITCHED = "switched"
        const val FAILED = "failed"

        /** Current state of the selector. */
        @JvmStatic
        @Volatile var state: String = OFF
            internal set

        private const val STABLE_MS = 4_000L // the session must stay ready this long before acting
        private const val STEP_WAIT_MS = 1_200L // after a turn, before reading the canvas
        private const val MAX_STEPS = 30
        const val FLAG_EXPERIMENTAL = "navapp-experimental.flag"
        const val FLAG_DEBUG = "navapp-debug.flag"
    }

    private var thread: Thread? = null
    @Volatile private var stopped = false
    private var modelsCache: Map<String, FloatArray>? = null
    private var debugSeq = 0

    // ---- lifecycle ----

    fun start() {
        // A second start while a thread exists is a no-op. The experimental flag is checked again
        // on every start.
        if (thread != null) return
        if (!HomeTestFlags.current.exists(FLAG_EXPERIMENTAL)) {
            state = OFF
            return // silent no-op when the flag is absent
        }
        stopped = false
        state = OFF
        thread = Thread({ watch() }, "navapp").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        stopped = true
        // The interrupt wakes any sleep or capture wait. stopped also makes the next check()
        // cancel.
        thread?.interrupt()
        thread = null
        state = OFF
    }

    /** Waits until the current session is live, decoding, has sinks and shows
     *  the bike canvas for [STABLE_MS] without interruption, then drives it
     *  once per session. */
    private fun watch() {
        var seen = -1
        var doneFor = -1
        var readySince = 0L
        try {
            while (!stopped) {
                Thread.sleep(500)
                val sn = link.sessionNumber
                if (sn != seen) {
                    // State falls back to OFF only when the new number is not the session already
                    // handled, so an OK or FAILED result stays visible while that session lasts.
                    if (sn != doneFor) state = OFF
                    seen = sn
                    readySince = 0L
                }
                if (!link.sessionLive || !link.decoding || link.sinks == null) {
                    readySince = 0L
                    continue
                }
                val pipe = link.pipeline
                if (pipe == null || !pipe.hasBikeCanvas()) {
                    readySince = 0L
                    continue
                }
                if (sn == doneFor) continue
                val now = SystemClock.elapsedRealtime()
                // readySince restarts from zero whenever any readiness check fails, so STABLE_MS
                // counts only unbroken readiness. With 500 ms polls that is about nine ready polls
                // in a row.
                if (readySince == 0L) readySince = now
                if (now - readySince >= STABLE_MS) {
                    execute(sn)
                    // doneFor is set whatever execute reported, including a cancel, so each
                    // session number is driven at most once; a later session gets its own attempt.
                    doneFor = sn
                }
            }
        } catch (_: InterruptedException) {
            // stopping
        } catch (e: Exception) {
            log("[NAVAPP] unexpected error: $e")
            state = FAILED
        }
    }

    // ---- one selection attempt ----

    /** Recognition bail-out. */
    private class Cancelled(reason: String) : Exception(reason)

    private data class Focus(val box: Box, val icon: IntArray, val score: ScreenRecognizer.Score)

    private fun execute(session: Int) {
        val pref = NavAppPrefs.app(ctx)
        val name = NavAppPrefs.name(pref)
        state = SEARCHING
        /**
         * Taken before the first key or turn, so a press during the attempt's own gestures is
         * still caught by check().
         */
        val handlebarBaseline = link.lastHandlebarButtonMs

        // Safety checks run at every step: the selector still runs, the session
        // this attempt planned against is still live, and the handlebar was not
        // used since the attempt began.
        fun check() {
            if (stopped) throw Cancelled("projection stopped")
            if (!link.sessionLive || link.sessionNumber != session) {
                throw Cancelled("Android Auto session dropped")
            }
            // Any change to the timestamp counts, not just a later one, so any handlebar press
            // since the baseline cancels.
            if (link.lastHandlebarButtonMs != handlebarBaseline) {
                throw Cancelled("rider used the handlebar")
            }
        }

        try {
            if (!installed(pref)) {
                log("[NAVAPP] $name is not installed on the phone — nothing to switch")
                state = FAILED
                return
            }
            val models = models()
            log("[NAVAPP] session $session: preferred app = $pref " +
                "(${models.size} models: ${models.keys.joinToString()})")

            // --- the bar check ---
            val bar = readBar(models, ::check)
            if (bar == pref) {
                log("[NAVAPP] dash already on $name — ok")
                state = OK
                return
            }
            log("[NAVAPP] bar shows ${bar ?: "another/unknown app"} — opening $name " +
                "from the app grid")

            // up to two attempts; after a failed one, BACK closes the grid
            for (attempt in 1..2) {
                if (tryOnce(pref, models, ::check, attempt)) {
                    log("[NAVAPP] switched: dash now on $name")
                    state = SWITCHED
                    return
                }
                // Runs before BACK so no key goes to a dropped or different session.
                check()
                log("[NAVAPP] attempt $attempt did not work — closing the grid " +
                    "(BACK)")
                key(KeyEvent.KEYCODE_BACK, "BACK")
                // Gives the dash time to close the grid before the next attempt starts.
                sleep(2_500)
            }
            log("[NAVAPP] failed: could not open $name from the app grid — giving up this session")
            state = FAILED
        } catch (e: Cancelled) {
            log("[NAVAPP] cancelled: ${e.message}")
            state = OFF
        } catch (e: InterruptedException) {
            state = OFF
            throw e
        }
    }

    private fun tryOnce(pref: String, models: Map<String, FloatArray>,
                        check: () -> Unit, attempt: Int): Boolean {
        check()
        if (!gridOpen()) {
            // The knob focus may be anywhere on the bar — walk it to the grid
            // button before opening.
            moveFocusToGridButton(check)
            // ENTER acts on whatever has focus; require the focus on the grid
            // button in two reads before pressing it.
            repeat(2) { i ->
                if (i > 0) sleep(1_500)
                check()
                // Both reads, 1.5 s apart, must place the focus on the grid button before ENTER is
                // sent.
                val capture = capture() ?: throw Cancelled("dash canvas gone")
                val fy = ScreenRecognizer.barFocus(
                    capture.pixels, capture.w, capture.h)
                if (fy == null || !ScreenRecognizer.isFocusOnGridButton(fy, capture.h)) {
                    log("[NAVAPP] focus is not on the grid button (y=${fy ?: "?"}) " +
                        "— no ENTER, for safety")
                    return false
                }
            }
            key(KeyEvent.KEYCODE_ENTER, "ENTER (open grid)")
            sleep(1_500)
            check()
            if (!gridOpen()) {
                log("[NAVAPP] ENTER did not open the grid")
                return false
            }
        } else {
            log("[NAVAPP] app grid already open — just turning")
        }

        var lastBox: Box? = null
        var lastIcon: IntArray? = null
        var focusMisses = 0
        var stuck = 0
        // Step 0 reads the focus without turning, so there are MAX_STEPS turns and MAX_STEPS + 1
        // reads.
        repeat(MAX_STEPS + 1) { step ->
            if (step > 0) {
                turn(+1)
                sleep(STEP_WAIT_MS)
            }
            check()
            val focus = readFocus(models, check)
            if (focus == null) {
                focusMisses++
                log("[NAVAPP] attempt $attempt step $step: no pink focus on the grid")
                // A missing focus on the very first read ends the attempt. Later, two misses in a
                // row end it.
                if (step == 0 || focusMisses >= 2) return false
            } else {
                focusMisses = 0
                val (box, icon, score) = focus
                log("[NAVAPP] step $step: focus at (${box.centerX},${box.centerY}) → " +
                    "${score.app ?: "other"} (sim ${fmt(score.sim)} ${score.best ?: "-"}, " +
                    "2nd ${fmt(score.second)})")
                if (score.app == pref) {
                    key(KeyEvent.KEYCODE_ENTER, "ENTER (open ${NavAppPrefs.name(pref)})")
                    // ENTER has already been sent at this point, so whatever the bar then shows,
                    // this attempt returns.
                    sleep(4_000) // give the dash time to open it
                    check()
                    val bar = readBar(models, check)
                    if (bar == pref) return true
                    log("[NAVAPP] after ENTER the bar shows ${bar ?: "another/unknown app"}")
                    return false // acted; never press ENTER twice
                }
                // end of the list: the focus stops moving however many times we
                // turn
                val still = lastBox != null && lastIcon != null &&
                    box.similar(lastBox!!, 6) &&
                    ScreenRecognizer.meanDifference(icon, lastIcon!!) < 6f
                // Counts only consecutive unchanged reads. Three turns with the same box within 6
                // px and icon difference under 6 are taken as the end of the list.
                stuck = if (still) stuck + 1 else 0
                if (stuck >= 3) {
                    log("[NAVAPP] focus still — end of the list without finding the app")
                    return false
                }
                lastBox = box
                lastIcon = icon
            }
        }
        log("[NAVAPP] $MAX_STEPS turns without finding the app")
        return false
    }

    /** Turns the knob until the bar focus sits on the grid button, looking at
     *  most four times. The direction reverses when the focus did not move
     *  further down since the last look. */
    private fun moveFocusToGridButton(check: () -> Unit) {
        var dir = +1
        var lastY: Int? = null
        repeat(4) { bounce ->
            val capture = capture() ?: throw Cancelled("dash canvas gone")
            val fy = ScreenRecognizer.barFocus(capture.pixels, capture.w, capture.h)
            if (fy == null) {
                // no focus visible on the bar: leave it, the anchor check in
                // tryOnce then refuses ENTER
                if (bounce == 0) log("[NAVAPP] knob focus does not show on the bar")
                return
            }
            if (ScreenRecognizer.isFocusOnGridButton(fy, capture.h)) return
            // Screen y grows downward. For example, y=100 then 140 keeps +1, but 140 then 140 or
            // 120 flips the direction.
            if (lastY != null && fy <= lastY!!) dir = -dir
            log("[NAVAPP] bar focus at y=$fy (not the grid button) — turning " +
                (if (dir > 0) "+1" else "-1"))
            turn(dir)
            sleep(STEP_WAIT_MS)
            check()
            lastY = fy
        }
    }

    // ---- recognition ----

    /** Whether the app grid shows a focus, read the same twice running. */
    private fun gridOpen(): Boolean {
        var previous: Boolean? = null
        repeat(4) {
            val capture = capture() ?: throw Cancelled("dash canvas gone")
            val open = ScreenRecognizer.gridFocus(
                capture.pixels, capture.w, capture.h, capture.aaW) != null
            // previous starts as null, so the first read never matches. Reads that alternate for all
            // four captures yield false.
            if (previous == open) return open // two equal reads in a row
            previous = open
            sleep(400)
        }
        return false
    }

    /** The bar app, read twice running to ignore a mid-fade frame. */
    private fun readBar(models: Map<String, FloatArray>, check: () -> Unit): String? {
        var prev: String? = null
        repeat(4) { i ->
            check()
            val capture = capture() ?: throw Cancelled("dash canvas gone")
            val score = ScreenRecognizer.score(
                ScreenRecognizer.barIcon(capture.pixels, capture.w, capture.h), models)
            // Two equal reads in a row also match when both are null, which returns null after
            // logging.
            if (i > 0 && score.app == prev) {
                log("[NAVAPP] bar: ${score.app ?: "?"} (sim ${fmt(score.sim)} " +
                    "${score.best ?: "-"}, 2nd ${fmt(score.second)})")
                return score.app
            }
            prev = score.app
            sleep(400)
        }
        log("[NAVAPP] bar unstable between captures — treating as unknown")
        return null
    }

    /** The focused grid icon: the pink region, read twice running — a frame
     *  captured mid-animation gives two different boxes and is discarded. */
    private fun readFocus(models: Map<String, FloatArray>, check: () -> Unit): Focus? {
        var prev: Focus? = null
        var misses = 0
        repeat(4) { i ->
            check()
            val capture = capture() ?: throw Cancelled("dash canvas gone")
            val box = ScreenRecognizer.gridFocus(
                capture.pixels, capture.w, capture.h, capture.aaW)
            if (box == null) {
                misses++
                if (misses >= 2) return null // "no pink" twice = none
                sleep(500)
                prev = null
                return@repeat
            }
            val icon = ScreenRecognizer.focusIcon(
                capture.pixels, capture.w, capture.h, box)
            val focus = Focus(box, icon, ScreenRecognizer.score(icon, models))
            if (prev != null && prev!!.box.similar(box, 6) &&
                prev!!.score.app == focus.score.app
            ) {
                return focus
            }
            sleep(if (i == 0) 400 else 800)
            prev = focus
        }
        // When no two reads agree, this is the last single read, unconfirmed.
        return prev
    }

    /** One canvas capture; null when there is no pipeline or no frame within
     *  3 s. With the debug flag present, each capture is also saved as a PNG. */
    private fun capture(): CanvasCapture? {
        val pipe = link.pipeline ?: return null
        val ref = AtomicReference<CanvasCapture?>()
        val latch = CountDownLatch(1)
        pipe.requestCanvasCapture { cap ->
            ref.set(cap)
            latch.countDown()
        }
        // On timeout the callback may still fire later; it then only fills this call's local
        // reference and latch, which nothing reads any more.
        if (!latch.await(3, TimeUnit.SECONDS)) return null
        val cap = ref.get()
        if (cap != null && HomeTestFlags.current.exists(FLAG_DEBUG)) {
            try {
                val bmp = Bitmap.createBitmap(
                    cap.pixels, cap.w, cap.h, Bitmap.Config.ARGB_8888)
                val file = File(ctx.filesDir,
                    "navapp-%03d.png".format(debugSeq++))
                FileOutputStream(file).use {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                log("[NAVAPP] debug: capture saved ${file.name}")
            } catch (_: Exception) {
            }
        }
        return cap
    }

    // ---- actions ----

    private fun key(code: Int, name: String) {
        // A missing sink throws Cancelled, so execute ends the attempt with state OFF rather than
        // FAILED.
        val sendKey = link.sinks?.key ?: throw Cancelled("no Android Auto session")
        log("[NAVAPP] key $name")
        sendKey(code)
    }

    private fun turn(rel: Int) {
        val sinks = link.sinks ?: throw Cancelled("no Android Auto session")
        // A missing scroll sink cancels the attempt the same way as missing sinks.
        sinks.scroll?.invoke(rel) ?: throw Cancelled("no Android Auto session")
    }

    private fun sleep(ms: Long) {
        Thread.sleep(ms)
    }

    // ---- models ----

    private fun installed(pref: String): Boolean = try {
        // getValue throws for a pref missing from PACKAGES; that is caught and reported as not
        // installed.
        ctx.packageManager.getPackageInfo(NavAppPrefs.PACKAGES.getValue(pref), 0)
        true
    } catch (_: Exception) {
        false
    }

    private fun models(): Map<String, FloatArray> {
        // Built once per selector instance and reused for every session.
        modelsCache?.let { return it }
        val out = LinkedHashMap<String, IntArray>()
        // reference icons from the assets
        for (n in listOf("waze-bar", "waze-grid", "maps-bar", "maps-grid")) {
            try {
                ctx.assets.open("navapp/$n.png").use { s ->
                    val b = BitmapFactory.decodeStream(s)
                    if (b != null) {
                        // Keys take the form app@kind, e.g. "waze-bar" becomes "waze@bar",
                        // alongside "<app>@installed" below.
                        out[n.replace('-', '@')] = pixelsOf(b)
                        b.recycle()
                    }
                }
            } catch (e: Exception) {
                log("[NAVAPP] model $n unavailable: $e")
            }
        }
        // icons of the installed apps of the catalog, drawn on black at 64x64
        // and cropped to a circle
        for ((app, pkg) in NavAppPrefs.PACKAGES) {
            try {
                val d = ctx.packageManager.getApplicationIcon(pkg)
                val b = Bitmap.createBitmap(64, 64,
                    Bitmap.Config.ARGB_8888)
                val c = Canvas(b)
                c.drawColor(Color.BLACK)
                d.setBounds(0, 0, 64, 64)
                d.draw(c)
                val px = pixelsOf(b)
                b.recycle()
                out["$app@installed"] = ScreenRecognizer.circularCrop(
                    px, 64, 64, 32, 32, (64 * 0.85f / 2f).toInt())
            } catch (_: Exception) {
            }
        }
        return ScreenRecognizer.signatures(out).also { modelsCache = it }
    }

    private fun pixelsOf(bmp: Bitmap): IntArray {
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // mostly transparent pixels become opaque black, the rest are made opaque
        for (i in px.indices) {
            // Alpha below 128 becomes opaque black; otherwise RGB is kept and alpha forced to 255.
            // For example, 0x40FF0000 becomes 0xFF000000 and 0x80FF0000 becomes 0xFFFF0000. This
            // matches the black backdrop the installed icons are drawn on.
            px[i] = if (px[i] ushr 24 < 128) 0xFF000000.toInt()
                    else px[i] or 0xFF000000.toInt()
        }
        return px
    }

    /**
     * Locale.US keeps a decimal point in the log, e.g. 0.87, whatever the device locale.
     */
    private fun fmt(v: Float) = String.format(Locale.US, "%.2f", v)
}
