package com.albeto.bikelink.discovery

import com.albeto.bikelink.platform.DiscoveredDash
import com.albeto.bikelink.platform.Endpoint

/**
 * Resolves the DashPuck's `_EasyConn._tcp` mDNS advertisement into a dialable [DiscoveredDash].
 * Pure and platform-free: the service type below is the only service-specific part, everything
 * else is [Dns].
 */
object EasyConnService {
    /**
     * The service type: mixed-case "EasyConn"; mDNS matching is case-insensitive, but this client
     * keeps the advertised case.
     */
    const val SERVICE_TYPE = "_EasyConn._tcp.local"

    /** The one question we send: PTR for the service type, asked with the unicast-response bit. */
    fun query(): ByteArray = Dns.buildQuery(SERVICE_TYPE, Dns.TYPE_PTR, unicastResponse = true)

    /**
     * Resolves everything received so far into a [DiscoveredDash], or `null` when no service
     * instance, or no host for it, is known yet. The caller re-resolves the accumulated records on
     * every datagram, so a dash dribbling its answers over several datagrams still resolves.
     *
     * The host is the A record named by the SRV target, falling back to [senderHost].
     */
    fun resolve(records: List<DnsRecord>, senderHost: String?): DiscoveredDash? {
        // Instance names end with our service type, everything else that happened to share the
        // packet does not.
        val instance = records.firstOrNull { record ->
            record.data is DnsData.Srv && record.name.endsWith(".$SERVICE_TYPE", ignoreCase = true)
        } ?: return null
        val srv = instance.data as DnsData.Srv
        val host = records.hostAddress(srv.target) ?: senderHost ?: return null
        return DiscoveredDash(
            Endpoint(host, srv.port),
            // SRV answered yet TXT not seen: no entries.
            records.firstTxt(instance.name)?.entries ?: emptyMap(),
        )
    }

    /** A records carry their name, so the SRV target finds its own address wherever it lives. */
    private fun List<DnsRecord>.hostAddress(target: String): String? =
        firstNotNullOfOrNull { record -> (record.data as? DnsData.A)?.address?.takeIf { record.name.equals(target, ignoreCase = true) } }

    /** TXT is matched to its SRV owner name, never a sibling instance. */
    private fun List<DnsRecord>.firstTxt(name: String): DnsData.Txt? =
        firstNotNullOfOrNull { record -> (record.data as? DnsData.Txt)?.takeIf { record.name.equals(name, ignoreCase = true) } }
}
