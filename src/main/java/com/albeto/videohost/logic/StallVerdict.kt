package com.albeto.videohost.logic

/** What the stall monitor concluded on this check. */
enum class StallVerdict {
    /** No stall. */
    NOTHING,

    /** Wedged and motorcycle present: the encoder should be restarted. */
    RESTART,

    /** Wedged but the motorcycle is gone: no restart. */
    SUPPRESSED
}
