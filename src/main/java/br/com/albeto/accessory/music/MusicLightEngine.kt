package br.com.albeto.accessory.music

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Turns 16-bit PCM into light targets for one of [MusicMode].
 * Pure logic with no Android dependencies: it is fed frames and returns
 * targets.
 *
 *     samples -> window -> SpectrumAnalyzer ->
 *                bands + RMS -> (mode) -> LightTarget?
 *
 * The window carries the unconsumed sample tail between calls.
 *
 * Rates: an FFT turn completes every [fftSize] samples and feeds every mode's
 * state; emitted targets are throttled to [emitIntervalMs]. The pending-beat
 * flag is latched between emits so fast grooves cannot outrun the throttle.
 */
class MusicLightEngine(
    mode: MusicMode = MusicMode.PULSE,
    sensitivity: Int = 50,
    private val fftSize: Int = 1_024,
    private val emitIntervalMs: Long = 50
) {
    private val spectrum = SpectrumAnalyzer(fftSize)
    /**
     * Same silence threshold as the engine, so the ribbon goes dark exactly when silentSince
     * starts.
     */
    private val meter = MusicLevelMeter(silenceRms = SILENCE_RMS).apply {
        this.sensitivity = sensitivity
    }
    private val bassGain = AutoGain()    // spectrum color in SPECTRUM mode
    private val midGain = AutoGain()
    private val trebleGain = AutoGain()
    private val beat = BeatDetector().apply { threshold = thresholdFor(sensitivity) }
    private val envelope = Envelope()
    private val rEnv = Envelope()
    private val gEnv = Envelope()
    private val bEnv = Envelope()

    /** Current hue; BEAT_HUE steps it by [HUE_STEP] on each beat. */
    private var hue = 0.0
    /** Last color the music chose, held through quiet passages. */
    private var lastColor: LightColor? = null
    private var beatPending = false
    private var filled = 0  // samples of the current window filled so far
    private var lastEmitAt: Long? = null
    private var silentSince: Long? = null
    private var startedAt: Long? = null
    // cumulative counters for diagnostics
    private var beats = 0
    private var frames = 0
    // RMS of the last analyzed window
    private var lastRms = 0.0

    private val window = FloatArray(fftSize)

    /**
     * Clearing lastColor stops SPECTRUM from holding a color chosen under another mode.
     */
    var mode: MusicMode = mode
        set(value) {
            field = value
            lastColor = null
        }

    var sensitivity: Int = sensitivity.coerceIn(0, 100)
        set(value) {
            field = value.coerceIn(0, 100)
            beat.threshold = thresholdFor(field)
            meter.sensitivity = field
        }

    /** Cumulative beat hits / analyzed frames since attach, for diagnostics. */
    fun beatCount(): Int = beats
    fun frameCount(): Int = frames

    /** RMS of the last analyzed window. */
    fun inputRms(): Double = lastRms

    /** Milliseconds the input has stayed below [SILENCE_RMS]. */
    fun silentForMs(nowMs: Long): Long = silentSince?.let { maxOf(0L, nowMs - it) } ?: 0L

    /**
     * Feed one read of [count] samples. Completes an FFT per [fftSize]
     * samples; returns the latest target at most once per [emitIntervalMs],
     * or null when throttled/not ready.
     */
    fun process(samples: ShortArray, count: Int, sampleRate: Int, nowMs: Long): LightTarget? {
        if (startedAt == null) startedAt = nowMs
        var analyzed = false
        // Each FFT turn is stamped with the estimated arrival time of its last
        // sample: nowMs minus the samples still left in this read.
        var consumed = 0
        while (consumed < count) {
            // Bounded by the room left in the window and the samples left in this read. A partial
            // window stays in place for the next call.
            val take = minOf(fftSize - filled, count - consumed)
            var i = 0
            while (i < take) {
                // Scales 16-bit samples to -1.0..just under 1.0.
                window[filled + i] = samples[consumed + i] / 32_768f
                i++
            }
            filled += take
            consumed += take
            if (filled == fftSize) {
                // Example: 480 samples still unread at 48000 Hz stamps this turn 10 ms before
                // nowMs. maxOf(1, …) avoids dividing by zero.
                val t = nowMs - (count - consumed) * 1_000L / maxOf(1, sampleRate)
                analyze(sampleRate, t)
                filled = 0
                analyzed = true
            }
        }
        // If one read completes several windows, all update state but only the last target can be
        // returned.
        if (!analyzed) return null  // no full window yet
        val last = lastEmitAt
        // A throttled target is dropped. The next emit needs another completed window.
        if (last != null && nowMs - last < emitIntervalMs) return null  // throttled
        lastEmitAt = nowMs
        // Cleared only on emit, so a beat in any window since the last emit reaches the EFFECT
        // target.
        beatPending = false
        return latest
    }

    private var latest: LightTarget? = null

    /** Run one FFT turn over the full window and update the mode state. */
    private fun analyze(sampleRate: Int, t: Long) {
        var s = 0.0  // RMS of the window
        for (w in window) s += w.toDouble() * w
        val rms = sqrt(s / fftSize)
        if (rms < SILENCE_RMS) {
            // Keeps the time of the first silent window. Any loud window clears it.
            if (silentSince == null) silentSince = t
        } else {
            silentSince = null
        }
        val magnitudes = spectrum.magnitudes(window)
        val energy = AudioFeatures.bands(magnitudes, sampleRate)

        // Beat detection is mode-independent and always fed, on bass energy (bass²).
        val onBeat = beat.feed(energy.bass * energy.bass, t)
        if (onBeat) {
            beatPending = true
            beats++
        }
        frames++
        lastRms = rms
        // Ribbon brightness: the level meter combines loudness, bass and this window's beat.
        val level = meter.feed(rms, energy.bass, onBeat, t)
        latest = when (mode) {
            // Example: level 0 gives 8, level 0.5 gives 54.
            MusicMode.PULSE -> LightTarget(null, pct(PULSE_FLOOR + (1 - PULSE_FLOOR) * level))
            MusicMode.BEAT_HUE -> {
                // Example: six beats from 0 reach 402 % 360 = 42 degrees.
                if (onBeat) hue = (hue + HUE_STEP) % 360.0
                val color = hueToColor(hue)
                lastColor = color
                // brightness follows the level above HUE_FLOOR
                LightTarget(color, pct(HUE_FLOOR + (1 - HUE_FLOOR) * level))
            }
            // BAR never sends less than 1, even in silence.
            MusicMode.BAR -> LightTarget(null, maxOf(BAR_MIN_LEVEL, pct(level)))
            MusicMode.EFFECT ->
                LightTarget(null, pct(level), beat = beatPending)
            MusicMode.SPECTRUM -> {
                // These gains and envelopes are updated only while in SPECTRUM mode.
                val rTarget = clamp01(bassGain.normalize(energy.bass, t) * gainFor(sensitivity))
                val gTarget = clamp01(midGain.normalize(energy.mid, t) * gainFor(sensitivity))
                val bTarget = clamp01(trebleGain.normalize(energy.treble, t) * gainFor(sensitivity))
                val r = rEnv.follow(rTarget, t)
                val g = gEnv.follow(gTarget, t)
                val b = bEnv.follow(bTarget, t)
                val peak = maxOf(r, g, b)
                // Hold the last color through quiet passages instead of going
                // dark mid-track.
                val color = if (peak < SPECTRUM_MIN || rms < SILENCE_RMS) {
                    lastColor
                } else {
                    toFullValue(r, g, b).also { lastColor = it }
                }
                // Brightness never drops below PULSE_FLOOR.
                val brightness = envelope.follow(peak, t).let {
                    // Kicked after follow, so the next window decays from full. This window gets
                    // the maxOf with kick.
                    if (onBeat) envelope.kick(1.0)
                    val kick = if (onBeat) 1.0 else 0.0
                    // A beat lands at full brightness in its own frame.
                    pct(PULSE_FLOOR + (1 - PULSE_FLOOR) * maxOf(it, kick))
                }
                LightTarget(color, brightness)
            }
        }
    }

    companion object {
        /** Hue step per beat in BEAT_HUE mode, in degrees. */
        const val HUE_STEP = 67.0
        const val HUE_FLOOR = 0.30      // beat-hue brightness floor
        const val PULSE_FLOOR = 0.08    // minimum brightness fraction in PULSE and SPECTRUM
        const val SPECTRUM_MIN = 0.05   // spectrum: below this on every channel, hold last color
        const val BAR_MIN_LEVEL = 1
        const val SILENCE_RMS = 0.0001  // input RMS below which the input counts as silent
        /**
         * Clamps before scaling, so values outside 0..1 give 0 or 100.
         */
        private fun pct(v: Double): Int = (clamp01(v) * 100).roundToInt()

        /** PULSE brightness (0..100) for a 0..100 level. */
        @JvmStatic
        fun pulseBrightnessForLevel(level: Int): Int =
            pct(level.coerceIn(0, 100) * (1 - PULSE_FLOOR) / 100.0 + PULSE_FLOOR)

        /**
         * Sensitivity 0..100 → beat threshold multiplier, 1.9 at 0 down to
         * 0.9 at 100 (1.4 at 50). Lower fires on lighter beats.
         */
        @JvmStatic
        fun thresholdFor(sensitivity: Int): Double {
            val s = sensitivity.coerceIn(0, 100)
            // Example: sensitivity 30 gives 1.6.
            return 1.9 - s / 100.0
        }

        /**
         * Sensitivity 0..100 → band gain in SPECTRUM mode:
         * 0 = 0.5×, 50 = 1.0×, 100 = 2.0×.
         */
        @JvmStatic
        fun gainFor(sensitivity: Int): Double {
            val s = sensitivity.coerceIn(0, 100)
            // Example: sensitivity 75 gives about 1.41.
            return 2.0.pow((s - 50) / 50.0)
        }

        /** Color of a hue, full saturation and value (the bright end). */
        @JvmStatic
        fun hueToColor(hueDeg: Double): LightColor {
            // Adding 360 before the second modulo maps negative hues into 0..360. Example: -30
            // becomes 330, h 5.5.
            val h = ((hueDeg % 360) + 360) % 360 / 60.0
            val x = 1 - abs(h % 2 - 1)
            // h is in 0..6, so sectors 0..5 cover every hue. Example: h 5.5 gives x 0.5 and the
            // color (255, 0, 128).
            val (r, g, b) = when (h.toInt()) {
                0 -> Triple(1.0, x, 0.0)
                1 -> Triple(x, 1.0, 0.0)
                2 -> Triple(0.0, 1.0, x)
                3 -> Triple(0.0, x, 1.0)
                4 -> Triple(x, 0.0, 1.0)
                else -> Triple(1.0, 0.0, x)
            }
            return LightColor((r * 255).roundToInt(), (g * 255).roundToInt(), (b * 255).roundToInt())
        }

        /**
         * Scale so the dominant band sits at full channel, so a blue kick stays
         * deep blue rather than washed toward white. Dark frames give black.
         */
        @JvmStatic
        fun toFullValue(r: Double, g: Double, b: Double): LightColor {
            // Example: (0.2, 0.1, 0.4) gives (128, 64, 255).
            val peak = maxOf(r, g, b)
            if (peak <= 0) return LightColor(0, 0, 0)
            return LightColor(
                (r / peak * 255).roundToInt().coerceIn(0, 255),
                (g / peak * 255).roundToInt().coerceIn(0, 255),
                (b / peak * 255).roundToInt().coerceIn(0, 255)
            )
        }

        private fun clamp01(v: Double): Double = if (v < 0) 0.0 else if (v > 1) 1.0 else v
    }
}
