package br.com.albeto.accessory.music

import kotlin.math.exp
import kotlin.math.min

/**
 * Normalização adaptativa sob demanda: mantém a *envoltória* do sinal (piso e teto
 * lentamente adaptativos) e normaliza entre elas, para que padrões como o `pulse` ocupem toda a
 * faixa do medidor mesmo com o sinal baixo. Assimétrico: o teto sobe de imediato e **desce lento**;
 * o piso desce de imediato e **sobe lento**.
 *
 * Constantes: decaimento exponencial com `τ = 3 s` (`windowMs`), faixa mínima relativa de 15%
 * (`minSpanRatio`) e um piso absoluto de 0,002 (`absFloor`).
 *
 * [nowMs] é o relógio em ms. **O decaimento exponencial é acumulativo** (recursivo) — não
 * recomputa a partir da amostra mais antiga.
 */
internal class AdaptiveRange(
    private val windowMs: Double = 3000.0,
    private val minSpanRatio: Double = 0.15,
    private val absFloor: Double = 0.002,
) {
    private var hi = absFloor
    private var lo = 0.0
    private var lastMs: Long? = null

    /** Normaliza [value] para 0..1 entre o piso/teto adaptativos, atualiza a envoltória em [nowMs]. */
    fun normalize(value: Double, nowMs: Long): Double {
        val prev = lastMs
        lastMs = nowMs
        // The first sample seeds both edges to the value with k = 0, so the first call always
        // returns 0.
        if (prev == null) { hi = value; lo = value }
        // k = 1 - exp(-dt/τ). For example, dt = 3000 ms with τ = 3000 ms gives k ≈ 0.63, moving
        // the edge 63% toward the value. A clock going backwards clamps to k = 0.
        val k = if (prev == null) 0.0 else 1.0 - exp(-maxOf(0L, nowMs - prev) / windowMs)
        if (value > hi) hi = value else hi += (value - hi) * k   // teto: sobe de imediato, desce lento
        if (value < lo) lo = value else lo += (value - lo) * k   // piso: desce de imediato, sobe lento
        if (hi < absFloor) hi = absFloor                          // nunca colapsa a faixa a zero
        // The floor can pass the ceiling after the ceiling is clamped to absFloor.
        if (lo > hi) lo = hi
        // For example, hi = 0.1 and lo = 0.095 give span = max(0.005, 0.015) = 0.015.
        val span = maxOf(hi - lo, hi * minSpanRatio)              // faixa mínima impede ×acentuação do ruído
        return min(1.0, maxOf(0.0, (value - lo) / span))
    }

    fun ceiling(): Double = hi
    fun floor(): Double = lo
    fun reset() { hi = absFloor; lo = 0.0; lastMs = null }
}
