package com.albeto.aareceiver

/**
 * When a media-sink frame is acked: on its first fragment or on its last one.
 */
enum class AckTiming { FIRST_FRAGMENT, LAST_FRAGMENT }
