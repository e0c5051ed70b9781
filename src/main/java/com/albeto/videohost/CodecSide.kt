package com.albeto.videohost

// Which side of a codec is meant.
enum class CodecSide { INPUT, OUTPUT }
