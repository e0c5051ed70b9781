package br.com.albeto.recovery

/**
 * Memory carried between cycles. Pure data — the watchdog keeps nothing in
 * globals.
 */
data class Memory(
    val aa: SideState = SideState(),
    val bike: SideState = SideState(),
    val lastActionMs: Long? = null,
    /** Since when the AA pipeline looks stuck, or null. */
    val aaStallSinceMs: Long? = null,
)
