package com.albeto.videohost

// Where the decoder's picture size comes from.
enum class PictureSizeSource { PARAMETER_SETS, ANNOUNCED_FALLBACK, DECODER_OUTPUT }
