package br.com.albeto.instrument

/** A grid cell: a label over a value. */
data class InstrumentCell(
    val label: String,
    val value: String,
    val tone: InstrumentTone = InstrumentTone.NORMAL,
)
