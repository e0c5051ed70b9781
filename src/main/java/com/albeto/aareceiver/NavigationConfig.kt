/*
 * Navigation stream settings; the default minimum interval is one second.
 */
package com.albeto.aareceiver

data class NavigationConfig(
    val channel: Int = 10,
    val minIntervalMs: Int = 1000,
    val kind: Int = 2,
)
