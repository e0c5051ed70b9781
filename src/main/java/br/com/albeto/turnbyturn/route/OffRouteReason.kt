package br.com.albeto.turnbyturn.route

/** Reason for leaving the route. */
enum class OffRouteReason {
    TOO_FAR,
    WRONG_WAY,
}
