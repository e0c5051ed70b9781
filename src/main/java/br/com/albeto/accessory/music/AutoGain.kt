package br.com.albeto.accessory.music

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Ganho automático da luz da *Escuta*: normaliza o RMS bruto da captura (que varia bastante por
 * dispositivo e por quanto o celular fica pro lado) contra o **pico recente decaído** em vez de um
 * ganho fixo: o pico sobe na hora que uma batida forte passa e depois encolhe exponencialmente até
 * o piso, então um volume baixo de música calma mesmo assim preenche a faixa inteira do LED (em
 * relação ao volume atual), e um volume alto não estoura o efeito.
 *
 * [releaseMs] define o quão rápido o pico "esquece".
 */
internal class AutoGain(
    private val releaseMs: Double = 4000.0,
    private val floor: Double = 0.003,
) {
    private var peak = floor
    private var lastMs: Long? = null

    /**
     * Normaliza [value] contra o pico recente, em `0..1`, atualizando o pico em [nowMs]. O termo de
     * decaimento só entra a partir da segunda chamada (na primeira, ou após [reset], não há
     * intervalo a decair).
     */
    fun normalize(value: Double, nowMs: Long): Double {
        val last = lastMs
        // Decay happens before comparing with the value, so a loud sample resets the peak
        // directly. After 4000 ms the peak falls to about 37%.
        if (last != null) peak *= exp(-max(0L, nowMs - last) / releaseMs)
        lastMs = nowMs
        // The floor keeps the peak at or above 0.003, so silence is not stretched to full scale.
        // For example, 0.0015 maps to 0.5.
        peak = max(max(peak, value), floor)
        return min(1.0, max(0.0, value / peak))
    }

    /** Pico atual (p/ telemetria). */
    fun peak(): Double = peak

    /**
     * Clearing lastMs makes the next call skip decay.
     */
    fun reset() { peak = floor; lastMs = null }
}
