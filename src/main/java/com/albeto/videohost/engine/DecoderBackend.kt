package com.albeto.videohost.engine

import java.io.IOException

/** Creates platform decoders on demand. */
internal fun interface DecoderBackend {
    /**
     * Opening a decoder can fail with IOException, which callers must handle.
     */
    @Throws(IOException::class)
    fun open(spec: DecoderSpec): RawDecoder
}
