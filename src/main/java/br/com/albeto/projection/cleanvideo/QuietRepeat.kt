/*
 * Rate-limits an action: due is true on the first call, then again once everyMs has passed since
 * the last true.
 */
package br.com.albeto.projection.cleanvideo

class QuietRepeat(private val everyMs: Long) {
    private var lastMs = Long.MIN_VALUE

    fun due(nowMs: Long): Boolean = synchronized(this) {
        if (lastMs == Long.MIN_VALUE || nowMs - lastMs >= everyMs) {
            lastMs = nowMs
            true
        } else {
            false
        }
    }
}
