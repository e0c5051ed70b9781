package br.com.albeto.accessory.music

import java.util.HashMap
import java.util.HashSet

/**
 * Light-command planner for the music session dispatcher.
 *
 * Pure decision logic in, command list out: the dispatcher turns the command list into writes.
 * Holds per-peripheral streaming state (stream freshness, sent-light cache, bar arming, bar
 * fallback notes) and the bar tick pacing.
 */
class MusicLightRouter {
    /**
     * Last write plan per address. Entries are dropped on disconnect, rest and settle so the next
     * tick plans from a default SentLight.
     */
    private val sent = HashMap<String, SentLight>()
    /**
     * Addresses that were sent BEGIN_STREAM. A successful add is what triggers it, so a reconnect
     * after a disconnect streams again.
     */
    private val streaming = HashSet<String>()
    private val barReady = HashSet<String>()
    /**
     * Cleared only by reset and settle, not on disconnect or a settings change, so BAR_FALLBACK
     * goes out at most once per session per address.
     */
    private val barFallbackNoted = HashSet<String>()
    /**
     * Null keeps the next bar tick open.
     */
    private var lastBarAt: Long? = null

    /** Drop all per-session state. */
    fun reset() {
        sent.clear()
        streaming.clear()
        barReady.clear()
        barFallbackNoted.clear()
        lastBarAt = null
    }

    /** Power every connected light on, each explicitly addressed. */
    fun powerOn(lights: List<MusicLight>): List<MusicLightCommand> =
        lights.filter { it.connected }.map { MusicLightCommand(MusicLightAction.POWER_ON, it.address) }

    /**
     * Plan the per-tick commands for the derived [target]:
     *  - disconnected: forget its streaming, sent-cache and bar-arming state;
     *  - first sight while connected: BEGIN_STREAM;
     *  - music-bar lights in BAR mode: MUSIC_STYLE + MUSIC_SENSITIVITY armed once, then
     *    STREAM_MUSIC_LEVEL whenever the bar tick is open (at most one tick per [BAR_MIN_GAP_MS]);
     *  - every other light: color/brightness writes via [LightWritePlan]. In BAR mode such a light
     *    is noted once with BAR_FALLBACK and follows a fixed pulse derived from the target level.
     */
    fun onTarget(
        target: LightTarget,
        mode: MusicMode,
        barStyle: Int,
        lights: List<MusicLight>,
        nowMs: Long,
    ): List<MusicLightCommand> {
        val out = ArrayList<MusicLightCommand>()
        val barMode = mode == MusicMode.BAR
        // Computed once before the loop so every bar light sees the same tick. Example: last at
        // 1_000, a tick at 1_080 is closed and one at 1_090 is open.
        val tickOpen = barMode && (lastBarAt == null || nowMs - lastBarAt!! >= BAR_MIN_GAP_MS)
        var barSpent = false
        // Pulse target shared by all barless lights in BAR mode, built on first use.
        var fixedPulse: LightTarget? = null
        lights.forEach { light ->
            val addr = light.address
            if (!light.connected) {
                // Only a light that was streaming gets forgotten. Its fallback note survives.
                if (streaming.remove(addr)) {
                    sent.remove(addr)
                    barReady.remove(addr)
                }
                return@forEach
            }
            if (streaming.add(addr)) {
                out.add(MusicLightCommand(MusicLightAction.BEGIN_STREAM, addr))
            }
            val family = light.family
            if (barMode && family != null && family.capabilities.musicBar) {
                if (barReady.add(addr)) {
                    // Styles outside 0..4 are clamped; 7 is sent as 4.
                    out.add(MusicLightCommand(MusicLightAction.MUSIC_STYLE, addr, barStyle.coerceIn(0, 4)))
                    out.add(MusicLightCommand(MusicLightAction.MUSIC_SENSITIVITY, addr, BAR_LIGHT_SENSITIVITY))
                }
                if (tickOpen) {
                    // All bar lights share this tick; the gap timer restarts once after the loop.
                    val level = target.brightness.coerceIn(1, 100)
                    out.add(MusicLightCommand(MusicLightAction.STREAM_MUSIC_LEVEL, addr, level))
                    // With no connected bar light the timer is not restarted, so the tick stays
                    // open.
                    barSpent = true
                }
                return@forEach
            }
            if (family != null) {
                val effective: LightTarget
                if (barMode) {
                    if (barFallbackNoted.add(addr)) {
                        out.add(MusicLightCommand(MusicLightAction.BAR_FALLBACK, addr))
                    }
                    // The pulse is computed once per call and reused for every barless light.
                    val pulse = fixedPulse
                        ?: LightTarget(null, MusicLightEngine.pulseBrightnessForLevel(target.brightness))
                    fixedPulse = pulse
                    effective = pulse
                } else {
                    effective = target
                }
                val prev = sent[addr] ?: SentLight()
                val plan = LightWritePlan.plan(effective, prev, family.capabilities.color)
                plan.color?.let { rgb ->
                    out.add(MusicLightCommand(MusicLightAction.STREAM_COLOR, addr, color = rgb))
                }
                plan.brightness?.let { pct ->
                    out.add(MusicLightCommand(MusicLightAction.STREAM_BRIGHTNESS, addr, pct))
                }
                sent[addr] = plan.sent
                return@forEach
            }
        }
        // Stamped after the loop so bar lights later in the list do not find the tick already
        // closed.
        if (barSpent) lastBarAt = nowMs
        return out
    }

    /**
     * Rest every connected light: a minimal music level for bar lights in BAR mode, a low
     * brightness for the others.
     */
    fun rest(mode: MusicMode, lights: List<MusicLight>): List<MusicLightCommand> {
        val out = ArrayList<MusicLightCommand>()
        // A brightness fraction: 0.30 gives 30 percent, 0.08 gives 8 percent.
        val restBrightness = if (mode == MusicMode.BEAT_HUE) MusicLightEngine.HUE_FLOOR else MusicLightEngine.PULSE_FLOOR
        lights.forEach { light ->
            if (!light.connected) return@forEach
            // supportsBar also requires the light to be connected.
            if (mode == MusicMode.BAR && supportsBar(light)) {
                out.add(MusicLightCommand(MusicLightAction.STREAM_MUSIC_LEVEL, light.address, 1))
            } else {
                out.add(MusicLightCommand(MusicLightAction.STREAM_BRIGHTNESS, light.address,
                    (100 * restBrightness).toInt()))
                sent.remove(light.address) // the next loud frame re-asserts color explicitly
            }
        }
        return out
    }

    /**
     * A settings change mid-session: drops the sent-cache and bar arming so the next tick
     * re-paints and re-arms; leaving BAR mode also disarms the bar lights explicitly.
     */
    fun settingsChanged(
        before: MusicMode,
        now: MusicMode,
        lights: List<MusicLight>,
    ): List<MusicLightCommand> {
        // Streaming state and fallback notes are kept, so no new BEGIN_STREAM or BAR_FALLBACK
        // follows.
        sent.clear()
        barReady.clear()
        // Only connected bar lights get the MUSIC_LEVEL 1 disarm.
        if (before == MusicMode.BAR && now != MusicMode.BAR) return restBar(lights)
        return emptyList()
    }

    /**
     * Session stop: END_STREAM for every light in [leaving], an explicit bar disarm when the
     * session was in BAR mode, plus full per-peripheral forget.
     */
    fun settle(leaving: List<MusicLight>, wasMode: MusicMode): List<MusicLightCommand> {
        val out = ArrayList<MusicLightCommand>()
        // Every leaving light gets END_STREAM, connected or not, ahead of any bar disarm.
        leaving.forEach { out.add(MusicLightCommand(MusicLightAction.END_STREAM, it.address)) }
        if (wasMode == MusicMode.BAR) out.addAll(restBar(leaving))
        // State is forgotten only after the commands are built, so a later onTarget starts with
        // BEGIN_STREAM again.
        leaving.forEach {
            streaming.remove(it.address)
            sent.remove(it.address)
            barReady.remove(it.address)
            barFallbackNoted.remove(it.address)
        }
        return out
    }

    private fun restBar(lights: List<MusicLight>): List<MusicLightCommand> =
        lights.filter(::supportsBar).map {
            // Plain MUSIC_LEVEL, not the streamed variant, because it is sent outside the bar
            // stream.
            MusicLightCommand(MusicLightAction.MUSIC_LEVEL, it.address, 1)
        }

    private fun supportsBar(light: MusicLight): Boolean =
        light.family?.let { light.connected && it.capabilities.musicBar } == true

    companion object {
        /** Minimum spacing between bar level ticks. */
        const val BAR_MIN_GAP_MS = 90L
        /** Fixed music sensitivity armed on bar lights. */
        const val BAR_LIGHT_SENSITIVITY = 100
    }
}
