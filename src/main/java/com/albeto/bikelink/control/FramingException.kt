package com.albeto.bikelink.control

/** A framing fault: the stream cannot be read any further, so the link it came on is dropped. */
class FramingException(val error: FramingError, message: String) : Exception(message)
