package br.com.albeto.accessory.music

import kotlin.math.max
import kotlin.math.pow

/**
 * Music-ribbon brightness from the input level.
 *
 *     level = envelope( signal^gamma )
 *
 *  - **Beat:** a beat on a non-silent window lifts the level to at least
 *    [BEAT_KICK] and kicks the envelope there.
 *  - **Bass weighting:** bass is mixed in with [BASS_WEIGHT] only once the bass
 *    range ceiling exceeds [BASS_PRESENT]; otherwise the RMS alone is used.
 *  - **Gamma = sensitivity:** `signal^gamma`, gamma = 2^((50 - sens)/50).
 *    sens 50 gives gamma 1 (linear), sens 0 gives gamma 2 (darker),
 *    sens 100 gives gamma 0.5 (brighter).
 *
 * Pure logic; the caller supplies the bass band level.
 */
class MusicLevelMeter(
    attackMs: Double = 10.0,
    private val decayMs: Double = 150.0,
    private val silenceRms: Double = MusicLightEngine.SILENCE_RMS
) {
    /**
     * Stored clamped to 0..100, so gammaFor always sees an in-range value here.
     */
    var sensitivity: Int = 50
        set(value) { field = value.coerceIn(0, 100) }

    private val rmsRange = AdaptiveRange()
    private val bassRange = AdaptiveRange(absFloor = BASS_PRESENT)
    private val envelope = Envelope(attackMs = attackMs, releaseMs = decayMs)

    /** Smoothed level for one analysis window from its [rms], [bass] level and [beat] flag. */
    fun feed(rms: Double, bass: Double, beat: Boolean, nowMs: Long): Double {
        val target: Double
        // Silent windows skip normalize, so neither adaptive range is updated by silence. The
        // envelope still follows the 0 target and fades out rather than cutting off.
        if (rms < silenceRms) {
            target = 0.0 // silence -> ribbon off
        } else {
            val rmsSnr = rmsRange.normalize(rms, nowMs)
            val bassSnr = bassRange.normalize(bass, nowMs)
            // Tested after normalize, so this window's bass already counts toward the ceiling.
            val signal = if (bassRange.ceiling() > BASS_PRESENT) {
                BASS_WEIGHT * bassSnr + (1.0 - BASS_WEIGHT) * rmsSnr
            } else {
                rmsSnr // no real bass -> RMS only
            }
            // Example: signal 0.5 gives 0.25 at sens 0, 0.5 at sens 50, about 0.71 at sens 100.
            target = signal.pow(gammaFor(sensitivity)) // gamma IS the sensitivity curve
        }
        val level = envelope.follow(target, nowMs)
        // Kicking after follow lets the next window decay from BEAT_KICK. The max lifts this
        // window's own output.
        if (beat && rms >= silenceRms) {
            envelope.kick(BEAT_KICK)
            return max(level, BEAT_KICK)
        }
        return level
    }

    fun reset() {
        rmsRange.reset(); bassRange.reset(); envelope.reset()
    }

    companion object {
        /** Bass range ceiling above which the track counts as having real bass. */
        const val BASS_PRESENT = 0.002
        const val BASS_WEIGHT = 0.7   // bass weight once real bass is present
        const val BEAT_KICK = 0.8     // fraction of full on a beat

        /** gamma = 2^((50 - sens)/50): sens 0 -> 2 (dark), 50 -> 1 (linear), 100 -> 0.5 (bright). */
        fun gammaFor(sensitivity: Int): Double = 2.0.pow((50 - sensitivity.coerceIn(0, 100)) / 50.0)
    }
}
