package br.com.albeto.projection.dash

/**
 * Margins around the drawn frame. [NONE] when no margins are needed.
 */
data class AaFrameMargins(val width: Int, val height: Int) {
    companion object {
        /**
         * Zero in both directions; data-class equality also matches any other 0x0 instance.
         */
        val NONE = AaFrameMargins(0, 0)
    }
}
