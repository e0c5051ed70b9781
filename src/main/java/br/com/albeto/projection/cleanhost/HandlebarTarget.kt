package br.com.albeto.projection.cleanhost

/**
 * What [HandlebarDispatcher] needs from the Android Auto side.
 */
internal interface HandlebarTarget {
    /** Live session (Android Auto connected); no point acting until it is. */
    val ready: Boolean

    /** Called after each performed action. */
    fun used(nowMs: Long)

    /** Knob scroll by [delta] steps. */
    fun scroll(delta: Int)

    /** Key code into Android Auto. */
    fun key(keyCode: Int)

    /** Tells the target whether the app grid is assumed open. */
    fun appGridOpen(open: Boolean)
}
