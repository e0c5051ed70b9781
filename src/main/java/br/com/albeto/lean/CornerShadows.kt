package br.com.albeto.lean

/** The frozen left/right corner marks the HUD draws beside the lean gauge. */
data class CornerShadows(val leftDeg: Int, val rightDeg: Int) {
    companion object {
        /**
         * Shared all-zero value; shadows returns this instance when neither side has a live mark.
         */
        @JvmField
        val NONE = CornerShadows(0, 0)
    }
}
