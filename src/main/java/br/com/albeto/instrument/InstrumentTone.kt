package br.com.albeto.instrument

/**
 * The colour of one instrument cell: [NORMAL] or the highlighted [WARN].
 */
enum class InstrumentTone { NORMAL, WARN }
