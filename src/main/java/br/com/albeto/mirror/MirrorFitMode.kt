package br.com.albeto.mirror

/**
 * How a frame meets a different-aspect panel.
 */
enum class MirrorFitMode(val key: String) {
    /** The whole frame, letterboxed. */
    FIT("fit"),

    /** The frame cropped to the panel's aspect, centered. */
    FILL("fill"),
    ;

    companion object {
        /** The mode used when none has been chosen. */
        val DEFAULT = FIT

        /**
         * An unknown or null key gives null, not DEFAULT.
         */
        fun fromKey(key: String?): MirrorFitMode? = entries.firstOrNull { it.key == key }
    }
}
