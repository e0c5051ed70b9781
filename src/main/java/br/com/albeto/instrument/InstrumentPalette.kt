package br.com.albeto.instrument

/**
 * The colour roles of the instrument screen, each packed as 0xRRGGBB.
 * [of] picks the day or the night set.
 */
data class InstrumentPalette(
    val background: Int,
    val text: Int,
    val label: Int,
    val accent: Int,
    val track: Int,
    val cornerShadow: Int,
    val warn: Int,
) {
    /**
     * Colours carry no alpha byte. Only the low 24 bits are set.
     */
    companion object {
        /** Day set. */
        val DAY = InstrumentPalette(
            background = 0x04141B,
            text = 0xFFFFFF,
            label = 0xA9B8C0,
            accent = 0x2EC4DE,
            track = 0x23404C,
            cornerShadow = 0x1B7385,
            warn = 0xFFB02E,
        )

        /** Night set: black background, dimmer colours in the same roles. */
        val NIGHT = InstrumentPalette(
            background = 0x000000,
            text = 0xB8C4CC,
            label = 0x6E7C85,
            accent = 0x1E8FA3,
            track = 0x1C2A31,
            cornerShadow = 0x145264,
            warn = 0xB07A1E,
        )

        /**
         * Returns one of the two shared instances, so no palette is built per frame.
         */
        fun of(night: Boolean): InstrumentPalette = if (night) NIGHT else DAY
    }
}
