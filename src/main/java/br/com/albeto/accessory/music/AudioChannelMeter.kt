package br.com.albeto.accessory.music

import kotlin.math.sqrt

/**
 * Medidor do canal de áudio, reemitido a cada [intervalMs] (padrão 10 s) — não a cada amostra.
 *
 * Repete o nível e a taxa observados na última janela. O primeiro relatório sai imediatamente,
 * para o nível não começar zerado até a janela inteira fechar. O RMS é média de energia real
 * ([Math.sqrt]), e o `bytesPerSec` vem do total de bytes dividido pelo tempo real da janela.
 */
internal class AudioChannelMeter(
    private val intervalMs: Long = 10_000L,
) {
    private var seen = false
    private var windowStart = 0L
    private var bytes = 0L
    private var sumSq = 0.0
    private var samples = 0L

    /**
     * Alimenta um lote de amostras (a [byteCount] bytes LE e [sampleCount] int16, com
     * [sumSquares] não normalizado já acumulado por quem as leu); devolve o
     * [AudioChannelReport] a emitir quando a janela fecha, senão `null`.
     */
    fun add(byteCount: Int, sumSquares: Double, sampleCount: Int, nowMs: Long): AudioChannelReport? {
        if (!seen) {
            seen = true; windowStart = nowMs
            // The first batch is reported alone and is never added to the window totals. Its
            // bytesPerSec is the raw byteCount, not a rate.
            return AudioChannelReport(true, byteCount, if (sampleCount > 0) sqrt(sumSquares / sampleCount) else 0.0)
        }
        bytes += byteCount; sumSq += sumSquares; samples += sampleCount
        val dt = nowMs - windowStart
        if (dt < intervalMs) return null
        val report = AudioChannelReport(false,
            ((bytes * 1000L) / maxOf(1L, dt)).toInt(),
            if (samples > 0) sqrt(sumSq / samples) else 0.0)
        // The window restarts at nowMs, not at windowStart + intervalMs, so late batches stretch
        // later windows.
        windowStart = nowMs; bytes = 0; sumSq = 0.0; samples = 0
        return report
    }
}
