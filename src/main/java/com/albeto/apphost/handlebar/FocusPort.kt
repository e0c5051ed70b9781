package com.albeto.apphost.handlebar

/**
 * Focus sits behind a port so the core needs no Android types.
 */
interface FocusPort {
    /** Request focus. Returns whether the request was granted; later changes are delivered via
     *  [onChange]. */
    fun request(onChange: (FocusChange) -> Unit): Boolean

    /** Drop our focus. */
    fun abandon()
}
