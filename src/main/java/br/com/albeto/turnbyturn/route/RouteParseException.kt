package br.com.albeto.turnbyturn.route

/** Thrown when a Valhalla `trip` payload is missing/garbled. */
class RouteParseException(message: String) : RuntimeException(message)
