package com.albeto.bikelink.platform

/** A host and port to connect to. */
data class Endpoint(val host: String, val port: Int)
