package br.com.albeto.ownscreen

// Why a session ended. `code` is null for the ordinary ends: a rider stop and the bike going away.
enum class SessionEnd(val code: String?) {
    RIDER(null),
    BIKE_GONE(null),
    /**
     * Every end other than a rider stop or the bike going away carries a non-null code.
     */
    DASH_NOT_FOUND("dash_not_found"),
    TOO_HOT("too_hot"),
    WIFI_REFUSED("wifi_refused"),
    WIFI_NOT_SAVED("wifi_not_saved"),
    ;
}
