package com.albeto.apphost.wifi

/**
 * Pure judgement for the case where an active VPN blocks the bicycle
 * attachment.
 *
 * This is a heuristic, not proof that the VPN caused the failure.
 */
object VpnDiagnosis {
    /** True when any network has both VPN transport and internet capability. */
    fun isVpnActive(networks: Collection<VpnFacts>): Boolean =
        networks.any { it.hasVpnTransport && it.hasInternetCapability }

    /**
     * Whether any cause in the chain, up to 16 deep, reports that the platform
     * refused the operation (EPERM or "operation not permitted").
     */
    fun isPermissionError(error: Throwable?): Boolean {
        var current = error
        var depth = 0
        // Stop on a null error or cause; the 16-step cap also ends cause chains that loop back
        // after more than one step.
        while (current != null && depth < 16) {
            val message = current.message
            if (message != null &&
                (message.contains("EPERM") || message.contains("operation not permitted", ignoreCase = true))
            ) {
                return true
            }
            // A throwable that is its own cause would otherwise be revisited forever.
            if (current.cause === current) break
            current = current.cause
            depth++
        }
        return false
    }

    /**
     * Whether the two facts blame the VPN for the refusal: a VPN is active and
     * the socket error is a permission refusal.
     */
    fun vpnBlocksBikeNetwork(vpnActive: Boolean, socketError: Throwable?): Boolean =
        vpnActive && isPermissionError(socketError)
}
