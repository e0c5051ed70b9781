package com.albeto.bikelink.platform

/**
 * A transport/connection failure.
 */
class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
