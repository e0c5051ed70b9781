package com.albeto.videohost.engine

import java.io.IOException

/** Creates platform decoders on demand. */
fun interface DecoderBackend {
    /**
     * Opening a decoder can fail with IOException, which callers must handle.
     */
    @Throws(IOException::class)
    fun open(spec: DecoderSpec): RawDecoder
}
