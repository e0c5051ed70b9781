package br.com.albeto.riding

/**
 * Phone-sensor lean reading, fed into [RideRecording.process].
 *
 * `leanRawDeg` is signed, positive = right; it feeds the sustained-max window.
 * When [trusted] is false the lean is excluded from the maxima and recorded
 * as 0 in the series.
 */
data class SensorReading(val leanDeg: Int, val leanRawDeg: Int, val trusted: Boolean = true)
