package br.com.albeto.projection.session

/**
 * A cadence gate: the first call passes, then every Nth call. Not thread-safe.
 */
internal class EveryNth(private val n: Int) {
    private var calls = 0
    /**
     * With n=3 the calls give true, false, false, true, and so on. n=0 throws ArithmeticException
     * on the first call.
     */
    fun due(): Boolean = (calls == 0).also { calls = (calls + 1) % n }
}
