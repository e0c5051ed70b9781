package com.albeto.bikelink.model

/** How a [Signal] participates in identification. */
enum class SignalRole(val strong: Boolean, val excludes: Boolean) {
    /** Which model this is. */
    KEY(strong = true, excludes = true),
    /** Correlates/classifies; identifies nothing. */
    MARK(strong = true, excludes = false),
    /** Scope/correctness check only. */
    CHECK(strong = false, excludes = true),
    /** Display/semantic; never decides. */
    HINT(strong = false, excludes = false),
}
