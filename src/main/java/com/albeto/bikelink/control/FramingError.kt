package com.albeto.bikelink.control

/** What was wrong with a framed stream. */
enum class FramingError {
    /** The stream ended inside a message. */
    TRUNCATED,

    /** A header announced a payload larger than the reader accepts (or a negative one). */
    OVERSIZED,
}
