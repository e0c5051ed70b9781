package com.albeto.bikelink.platform

/**
 * Thrown when a transport wait is interrupted.
 */
class WaitInterruptedException : RuntimeException("interrupted while waiting")
