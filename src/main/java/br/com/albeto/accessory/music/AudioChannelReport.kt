package br.com.albeto.accessory.music

/** Um relatório do canal de áudio: o primeiro, emitido de imediato ([first]), e o rolante a cada janela. */
internal data class AudioChannelReport(val first: Boolean, val bytesPerSec: Int, val rms: Double) {
    /**
     * This is recomputed from rms on every read, not stored.
     */
    val dbfs: Int get() = Pcm.dbfs(rms)
}
