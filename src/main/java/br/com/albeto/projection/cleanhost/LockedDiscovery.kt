/*
 * Wraps a ServiceDiscovery so that each find runs inside the DiscoveryLock's during block and
 * returns the wrapped lookup's result.
 */
package br.com.albeto.projection.cleanhost

import com.albeto.apphost.shell.DiscoveryLock
import com.albeto.bikelink.platform.DiscoveredDash
import com.albeto.bikelink.platform.ServiceDiscovery

internal class LockedDiscovery(
    private val lock: DiscoveryLock,
    private val lookup: ServiceDiscovery,
) : ServiceDiscovery {

    /**
     * The timeout is passed unchanged to the wrapped lookup.
     */
    override fun find(timeoutMillis: Long): DiscoveredDash? =
        lock.during { lookup.find(timeoutMillis) }
}
