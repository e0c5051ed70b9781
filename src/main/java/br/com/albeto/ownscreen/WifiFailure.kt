package br.com.albeto.ownscreen

// Why a requested join of the bike Wi-Fi did not succeed.
enum class WifiFailure {
    /**
     * REFUSED and NOT_SAVED share names with the WIFI_ entries of SessionEnd; NOT_FOUND has no
     * such entry.
     */
    REFUSED,
    NOT_FOUND,
    NOT_SAVED,
    ;
}
