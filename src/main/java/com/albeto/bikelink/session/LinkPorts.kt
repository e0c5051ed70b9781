package com.albeto.bikelink.session

/** The default port map. */
data class LinkPorts(
    val probe: Int = 10930,
    val control: Int = 10922,
    val mediaControl: Int = 10921,
    val mediaData: Int = 10920,
)
