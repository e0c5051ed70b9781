package com.albeto.bikelink.discovery

/** One record's data, parsed from the shapes a DashPuck answers with; anything else is [Other]. */
sealed class DnsData {
    data class A(val address: String) : DnsData()
    data class Ptr(val target: String) : DnsData()
    data class Srv(val port: Int, val target: String) : DnsData()
    data class Txt(val entries: Map<String, String>) : DnsData()
    data object Other : DnsData()
}
