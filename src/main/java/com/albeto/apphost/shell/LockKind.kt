package com.albeto.apphost.shell

/**
 * A service resource lock. Each is created with reference counting off, so
 * re-acquiring is idempotent.
 */
enum class LockKind { CPU, WIFI_LOW_LATENCY, WIFI_HIGH_PERFORMANCE }
