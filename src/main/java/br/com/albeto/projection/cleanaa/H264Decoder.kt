package br.com.albeto.projection.cleanaa

/**
 * The one picture decoder under the clean session, made by [H264DecoderFactory].
 */
interface H264Decoder {
    /**
     * Feed one access unit of Annex-B byte stream. The codec's starting overhead
     * is sent with [codecConfig]. A decoder that takes no more input right now
     * returns false, and the caller shows what is ready and retries with the
     * same bytes.
     */
    fun queue(data: ByteArray, presentationUs: Long, codecConfig: Boolean): Boolean

    /** Paint every picture that is decoded and was never shown; how many it was. */
    fun renderReady(): Int

    /**
     * The feed never uses a decoder after releasing it and ignores what release throws.
     */
    fun release()
}
