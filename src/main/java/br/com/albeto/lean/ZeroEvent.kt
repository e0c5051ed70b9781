package br.com.albeto.lean

/** Eventos de domínio do ajuste automático no bolso. */
sealed interface ZeroEvent {
    /**
     * diffDeg is null when no trusted zero existed, and gravity is scaled to G.
     */
    data class Redone(val diffDeg: Double?, val speedKmh: Double, val gravity: Vec3) : ZeroEvent
    data object Moved : ZeroEvent
}
