package br.com.albeto.riding

/**
 * Decides whether a notification text needs to be posted again: an identical
 * text to the one last posted is skipped.
 */
class NotificationTextGate {
    /**
     * Starts as null, so the first text of any kind is always posted.
     */
    private var shown: String? = null

    /** true only the first time for a distinct text (and re-arms if it changes). */
    fun shouldPost(text: String): Boolean {
        if (text == shown) return false
        shown = text
        return true
    }
}
