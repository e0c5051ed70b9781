package br.com.albeto.recovery

/**
 * The watchdog's verdict in one cycle.
 *
 * No action happens when action == NONE. Otherwise [side] says which suspect
 * the action applies to.
 *
 * [recovered] is filled in the cycle in which a previously stuck side comes
 * back. [memory] is the state carried to the next cycle.
 */
data class Decision(
    val action: Action,
    val side: Side?,
    val reason: String,
    val memory: Memory,
    val recovered: Side? = null,
    val attempt: Int = 0,
)
