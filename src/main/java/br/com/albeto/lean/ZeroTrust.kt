package br.com.albeto.lean

/** Confianca no zero atual. */
enum class ZeroTrust {
    WAITING,
    AUTOMATIC,
    SAVED,
}
