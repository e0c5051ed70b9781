package com.albeto.bikelink.discovery

/** One resource record from a DNS response. */
data class DnsRecord(
    /** The owner name, case kept as received; callers compare it case-insensitively. */
    val name: String,
    val type: Int,
    val data: DnsData,
)
