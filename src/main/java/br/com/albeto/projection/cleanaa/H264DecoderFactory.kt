package br.com.albeto.projection.cleanaa

/** Makes a fresh [H264Decoder]. */
fun interface H264DecoderFactory {
    /**
     * Called for every new decoder, including after each failure or drop.
     */
    fun create(): H264Decoder
}
