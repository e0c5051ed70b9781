package br.com.albeto.projection.video

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log

import br.com.albeto.handlebar.HandlebarMode
import br.com.albeto.handlebar.HandlebarPrefs
import br.com.albeto.lean.CornerShadows
import br.com.albeto.lean.LastCornerTracker
import br.com.albeto.media.DashNowPlaying
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.PrefSeeding
import br.com.albeto.projection.SeedResult
import br.com.albeto.projection.SeedStore
import br.com.albeto.projection.profile.DashGeometry
import br.com.albeto.projection.profile.DashLayout
import br.com.albeto.projection.profile.RailCard
import br.com.albeto.projection.profile.RailItem
import br.com.albeto.projection.profile.RailItems
import br.com.albeto.projection.weather.DashWeather

import java.io.File

import kotlin.math.PI
import kotlin.math.sin

/**
 * The lean overlay on the dash: holds the latest lean/speed reading, the corner shadows and the
 * dash settings captured for the current Android Auto session.
 */
object DashOverlay {

    /** How long a reading stays valid for [reading]. */
    const val VALIDITY_MS = 3_000L

    /** Length of each demo phase (upright, then swaying). */
    private const val DEMO_PHASE_MS = 6_000L
    /**
     * The upright demo lean is a small non-zero value, not 0.
     */
    private const val DEMO_UPRIGHT_LEAN = 3f

    /**
     * Lean, speed and time are replaced together through one volatile field, so readers never mix
     * values from two updates.
     */
    private class Value(val lean: Float, val speed: Float, val at: Long)

    /** Corner tracking, guarded by [cornersLock]. */
    private val corners = LastCornerTracker()
    private val cornersLock = Any()

    private val DEMO_SHADOWS = CornerShadows(32, 40)

    @Volatile internal var demo: Boolean = false

    /** Demo is upright during every second [DEMO_PHASE_MS] phase. */
    private fun demoUpright(now: Long): Boolean = (now / DEMO_PHASE_MS) % 2L == 1L

    private const val PREFS = "albeto_dash_overlay"
    private const val KEY_ENABLED = "lean_on_dash"
    private const val KEY_LAYOUT = "layout"
    /** Whether the music card may show on the dash. Default off. */
    private const val KEY_NOW_PLAYING = "now_playing"

    /** Night-map dimming, captured at session start. */
    @Volatile var nightMap: Boolean = false

    /** Whether the rail card may show on the dash. Default on. */
    private const val KEY_RAIL_CARD = "rail_card"
    @Volatile private var railCardEnabled: Boolean = true

    /** Which [RailItem] blocks the rail card shows, and in what order. */
    private const val KEY_RAIL_ITEMS = "rail_items"
    @Volatile private var railCardItems: List<RailItem> = RailItems.DEFAULT

    /** Session-only override of the rail card's items. */
    @Volatile internal var railCardItemsOverride: List<RailItem>? = null

    @Volatile private var handlebarModeThisSession: HandlebarMode = HandlebarMode.DEFAULT

    const val FLAG_SIMULATE = "simulate-dash.flag"

    const val FLAG_RAIL_CARD = "rail-card.flag"

    const val FLAG_NAV_LAYOUT = "nav-layout.flag"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Seeds the tester defaults into the overlay prefs where they are absent. */
    @JvmStatic
    fun seedTesterDefaults(store: SeedStore): SeedResult =
        PrefSeeding.seedIfAbsent(
            store,
            PREFS,
            linkedMapOf(
                KEY_LAYOUT to DashLayout.INSETS.id,
                KEY_ENABLED to true,
                KEY_NOW_PLAYING to false,
                KEY_RAIL_CARD to true,
            ),
        )

    @JvmStatic
    fun isEnabled(ctx: Context): Boolean =
        try {
            // A missing key and a failed read both give the same default, on.
            prefs(ctx).getBoolean(KEY_ENABLED, true)
        } catch (e: Exception) {
            true
        }

    @JvmStatic
    fun isNowPlayingEnabled(ctx: Context): Boolean =
        try {
            prefs(ctx).getBoolean(KEY_NOW_PLAYING, false)
        } catch (e: Exception) {
            false
        }

    /** Stores the music card setting; a running column session starts or stops the listener at once. */
    @JvmStatic
    fun setNowPlayingEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_NOW_PLAYING, v).apply()
        log("[OVERLAY] music card on dash ${if (v) "on" else "off"}")
        // With the column off, the setting is only stored and is read by the next startSession.
        if (stripThisSession) {
            if (v) {
                DashNowPlaying.start(ctx) { log(it) }
                return
            }
            DashNowPlaying.stop()
        }
    }

    @JvmStatic
    fun isRailCardEnabled(ctx: Context): Boolean =
        try {
            prefs(ctx).getBoolean(KEY_RAIL_CARD, true)
        } catch (e: Exception) {
            true
        }

    @JvmStatic
    fun setRailCardEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_RAIL_CARD, v).apply()
        // The in-memory value changes at once, so the sync below can start or stop the readings
        // during a running session.
        railCardEnabled = v
        syncRailCardSource(ctx)
    }

    @JvmStatic
    fun railCardItems(ctx: Context): List<RailItem> =
        try {
            RailItems.parse(prefs(ctx).getString(KEY_RAIL_ITEMS, null))
        } catch (e: Exception) {
            RailItems.DEFAULT
        }

    @JvmStatic
    fun setRailCardItems(ctx: Context, ids: List<String>): List<RailItem> {
        val list = RailItems.ofIds(ids)
        prefs(ctx).edit().putString(KEY_RAIL_ITEMS, RailItems.format(list)).apply()
        // Takes effect at once in railCardItemsShown, unless a session override is set.
        railCardItems = list
        return list
    }

    /** Starts the rail card readings while the card is visible, stops them otherwise. */
    private fun syncRailCardSource(ctx: Context) {
        try {
            if (railCardVisible) {
                RailCardSource.start(ctx)
                return
            }
            RailCardSource.stop()
        } catch (e: Exception) {
            log("[OVERLAY] rail card readings failed to start: " + e.javaClass.simpleName)
        }
    }

    @JvmStatic
    fun setEnabled(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, v).apply()
        log("[OVERLAY] lean on dash ${if (v) "on" else "off"} \u2014 takes effect from the next Android Auto connection")
    }

    @JvmStatic
    fun layout(ctx: Context): DashLayout =
        try {
            DashLayout.fromId(prefs(ctx).getString(KEY_LAYOUT, null))
        } catch (e: Exception) {
            DashLayout.DEFAULT
        }

    @JvmStatic
    fun setLayout(ctx: Context, id: String?): DashLayout {
        // Stores the resolved layout's id rather than the raw argument, so the stored value and
        // the returned layout agree.
        val layout = DashLayout.fromId(id)
        prefs(ctx).edit().putString(KEY_LAYOUT, layout.id).apply()
        log("[OVERLAY] dash layout ${layout.id} \u2014 takes effect from the next Android Auto connection")
        return layout
    }

    @JvmStatic
    val railCardVisible: Boolean
        get() = RailCard.visible(railCardEnabled, handlebarModeThisSession, stripThisSession)

    /** The items the rail card shows, or null when it is hidden. */
    internal val railCardItemsShown: List<RailItem>?
        get() = if (railCardVisible) railCardItemsOverride ?: railCardItems else null

    /**
     * Opens a session for an Android Auto connection and captures the dash settings for it.
     */
    @JvmStatic
    fun startSession(ctx: Context, log: ((String) -> Unit)?, aaDpi: Int, columnOn: Boolean, layout: DashLayout) {
        // Set first so that every log below, including start failures, goes to this session's
        // sink.
        sessionLog = log

        filesDir = ctx.applicationContext.filesDir

        stripThisSession = columnOn
        layoutThisSession = layout
        dpiThisSession = aaDpi

        // Night is captured once per session.
        nightMap = try {
            NightPrefs.isNightNow(ctx)
        } catch (e: Exception) {
            false
        }
        // Rail card settings are captured once per session.
        railCardEnabled = isRailCardEnabled(ctx)
        railCardItems = railCardItems(ctx)

        handlebarModeThisSession =
            try {
                HandlebarPrefs.mode(ctx)
            } catch (e: Exception) {
                HandlebarMode.DEFAULT
            }

        this.log("[OVERLAY] session: column ${if (stripThisSession) "ON" else "off"} " +
                "(layout ${layoutThisSession.id}, AA $aaDpi dpi)")

        if (stripThisSession) {
            try {
                DashWeather.start(ctx) { this.log(it) }
            } catch (e: Exception) {
                this.log("[WEATHER] start failed: $e")
            }

            // The music listener runs only while the music card is on.
            if (isNowPlayingEnabled(ctx)) {
                try {
                    DashNowPlaying.start(ctx) { this.log(it) }
                } catch (e: Exception) {
                    this.log("[MEDIA] start failed: $e")
                }
            }
        }
        // Runs last because railCardVisible reads the column flag, rail card setting and handlebar
        // mode captured above. Called earlier, it would decide on the previous session's values.
        syncRailCardSource(ctx)
    }

    /**
     * Closes the session: stops the readings and clears the session state.
     */
    @JvmStatic
    fun stopSession() {
        // Each stop has its own try, so one failure does not skip the rest or the state reset
        // below.
        try {
            DashWeather.stop()
        } catch (e: Exception) {
        }
        try {
            DashNowPlaying.stop()
        } catch (e: Exception) {
        }
        try {
            RailCardSource.stop()
        } catch (e: Exception) {
        }
        synchronized(cornersLock) { corners.reset() }
        stripThisSession = false
        demo = false
        railCardItemsOverride = null
        // Cleared last so that logs after the session fall back to DashLogWriter.
        // layoutThisSession, dpiThisSession and nightMap keep their values until the next
        // startSession.
        sessionLog = null
    }

    /** Android Auto's stream DPI for this session. */
    @Volatile var dpiThisSession: Int = 320
        private set

    /** The layout this session renders, captured once in [startSession]. */
    @Volatile var layoutThisSession: DashLayout = DashLayout.DEFAULT
        private set

    /** Whether the column is on for this session, captured once in [startSession]. */
    @Volatile var stripThisSession: Boolean = false
        private set

    @JvmStatic
    val reservesWidth: Boolean
        get() = stripThisSession && layoutThisSession.reservesWidth

    const val FLAG_DUMP = "overlay-dump.flag"
    const val DUMP_FILE = "overlay-dump.png"

    const val FLAG_DEMO = "overlay-demo.flag"

    @Volatile private var sessionLog: ((String) -> Unit)? = null

    /** Logs to logcat, then to the session's sink when one is set, else to the dash log. */
    internal fun log(msg: String) {
        // Logcat always gets the message. A throwing sink is ignored so logging cannot break the
        // caller.
        Log.i("AlbeTo", msg)
        val sink = sessionLog
        if (sink != null) {
            try {
                sink(msg)
            } catch (e: Exception) {
            }
        } else {
            DashLogWriter.log(msg)
        }
    }

    @Volatile internal var filesDir: File? = null
        private set

    @Volatile private var value: Value? = null

    /** Stores a reading; NaN leans are ignored. Every valid reading also feeds the corner tracker. */
    @JvmStatic
    fun update(
        leanDeg: Float,
        speedKmh: Float,
    ) {
        // A NaN lean leaves the previous reading and its timestamp in place, so that reading still
        // ages out on time. Speed is not checked.
        if (leanDeg.isNaN()) return
        val now = SystemClock.elapsedRealtime()
        value = Value(leanDeg, speedKmh, now)
        // The lock is needed because the tracker is also read by cornerShadows and reset by clear
        // and stopSession.
        synchronized(cornersLock) { corners.add(now, leanDeg) }
    }

    /** Forgets the reading and the corner history. */
    @JvmStatic
    fun clear() {
        value = null
        synchronized(cornersLock) { corners.reset() }
    }

    /** This instant's corner shadows. Demo alternates fixed shadows with none. */
    internal fun cornerShadows(now: Long = SystemClock.elapsedRealtime()): CornerShadows {
        if (demo) {
            return if (demoUpright(now)) DEMO_SHADOWS else CornerShadows.NONE
        }
        return synchronized(cornersLock) { corners.shadows(now) }
    }

    /** The latest speed, or [Float.NaN] when there is none or it is older than 5 s. */
    @JvmStatic
    fun currentSpeedKmh(): Float {
        val v = value ?: return Float.NaN
        // Speed stays valid for up to 5 s, longer than the VALIDITY_MS window [reading] uses. For
        // a reading 4 s old, reading() returns null but this still returns its speed.
        if (SystemClock.elapsedRealtime() - v.at > 5000) return Float.NaN
        return v.speed
    }

    /** The reading (lean, speed) at this instant, or null when none is valid. Demo fakes one. */
    internal fun reading(now: Long = SystemClock.elapsedRealtime()): Pair<Float, Float>? {
        if (demo) {
            val secs = now / 1000.0
            // Upright for one phase, swaying ±45° the next.
            val lean =
                if (demoUpright(now)) {
                    DEMO_UPRIGHT_LEAN
                } else {
                    (sin(secs * 2.0 * PI / 6.0) * 45.0).toFloat()
                }
            // Speed swings between 0 and 120 km/h with a 10 s period, independent of the lean
            // phases.
            val speed = (sin(secs * 2.0 * PI / 10.0) * 60.0 + 60.0).toFloat()
            return lean to speed
        }
        val v = value ?: return null
        // The comparison is strict, so a reading exactly 3_000 ms old is still returned. A reading
        // stored at 10_000 is gone at 13_001.
        if (now - v.at > VALIDITY_MS) return null
        return v.lean to v.speed
    }

    /** The column's rect in the given area, or null when the column is off or doesn't fit. */
    @JvmStatic
    fun columnBox(areaX: Int, areaY: Int, areaW: Int, areaH: Int): IntArray? {
        if (!stripThisSession) return null
        val r = DashGeometry.columnRect(areaW, areaH) ?: return null
        // r is relative to the area, so only x and y are offset. For area (100, 0) and r = [10,
        // 20, 50, 200], the result is [110, 20, 50, 200].
        return intArrayOf(areaX + r[0], areaY + r[1], r[2], r[3])
    }
}
