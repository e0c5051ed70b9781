package br.com.albeto.accessory.music

import kotlin.math.min

/** The phone microphone's path: PCM goes into the conditioner, then into the music light engine. */
class MicMusicAnalyzer(
    mode: MusicMode,
    sensitivity: Int,
    private val conditioner: MicConditioner = MicConditioner(),
) {

    companion object {
        /** Samples per analysis slice. */
        const val SLICE = 1024

        /** The microphone path has no EFFECT mode; it falls back to PULSE. */
        fun modeFor(modeId: String?): MusicMode {
            val mode = MusicMode.fromId(modeId)
            // Only useMode() and create() apply this fallback. The mode setter assigns EFFECT as
            // given.
            return if (mode == MusicMode.EFFECT) MusicMode.PULSE else mode
        }

        fun create(modeId: String?, sensitivity: Int) = MicMusicAnalyzer(modeFor(modeId), sensitivity)
    }

    private val engine = MusicLightEngine(mode, sensitivity)
    private val slice = ShortArray(SLICE)
    private val stats = MusicLevelStats()

    /** Analysis mode, forwarded to the engine. */
    var mode: MusicMode
        get() = engine.mode
        set(value) { engine.mode = value }

    var sensitivity: Int
        get() = engine.sensitivity
        set(value) { engine.sensitivity = value }

    val modeId: String get() = engine.mode.id

    fun useMode(modeId: String?) {
        engine.mode = modeFor(modeId)
    }

    /**
     * Consumes microphone blocks. [samples] may be a reused capture buffer: only the first [count]
     * values are meaningful, and nothing is retained after this call.
     */
    fun feed(samples: FloatArray, count: Int, sampleRate: Int, nowMs: Long): LightTarget? {
        val frames = count.coerceIn(0, samples.size)
        // At least 1, so the time arithmetic below never divides by zero.
        val rate = sampleRate.coerceAtLeast(1)
        var result: LightTarget? = null
        var offset = 0
        while (offset < frames) {
            val n = min(SLICE, frames - offset)
            // Time of the slice's last sample, counting back from nowMs for the samples after it.
            val sliceEnd = nowMs - ((frames - offset - n) * 1_000L) / rate
            // The gate result is ignored. A closed gate leaves the slice zeroed, so the engine
            // still sees silence with advancing time.
            conditioner.process(samples, offset, n, slice, sliceEnd)
            val target = engine.process(slice, n, rate, sliceEnd)
            if (target != null) {
                stats.add(
                    target.brightness,
                    engine.inputRms(),
                    engine.beatCount(),
                    engine.frameCount(),
                    sliceEnd,
                )
                // Only the last non-null target of this call is returned.
                result = target
            }
            offset += n
        }
        return result
    }

    /** See [MicConditioner.quietForMs]. */
    fun quietForMs(nowMs: Long): Long = conditioner.quietForMs(nowMs)

    /** Level report of the window, plus the conditioning summary; null when there is nothing to report. */
    fun report(nowMs: Long): String? {
        val core = stats.report(nowMs, "microphone", 0) ?: return null
        val conditioning = conditioner.takeSummary()
        return if (conditioning == null) "${mode.id} $core" else "${mode.id} $core, $conditioning"
    }
}
