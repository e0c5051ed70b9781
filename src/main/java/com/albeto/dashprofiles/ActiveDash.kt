package com.albeto.dashprofiles

/**
 * The dash family one pairing is talking to — [Known] or [Unknown].
 * [Unknown] may be [isMeasured]: a positive canvas size is known but the margins are not.
 * Consumers read [description].
 */
sealed class ActiveDash {
    abstract val description: DashDescription

    data class Known(val family: DashFamily) : ActiveDash() {
        override val description: DashDescription get() = family.description
    }

    class Unknown private constructor(val canvas: PixelSize?) : ActiveDash() {
        override val description: DashDescription = DashCatalog.unknownDashMeasured(
            canvasWidth = canvas?.width,
            canvasHeight = canvas?.height,
        )

        val isMeasured: Boolean get() = canvas != null

        /**
         * Equality and hash use only the canvas, so two instances measured at the same size are
         * interchangeable even though each builds its own description.
         */
        override fun equals(other: Any?): Boolean = other is Unknown && other.canvas == canvas

        override fun hashCode(): Int = canvas?.hashCode() ?: 0

        override fun toString(): String = "Unknown(canvas=$canvas)"

        companion object {
            val notMeasured: Unknown = Unknown(null)
            fun measuredAt(canvasWidth: Int, canvasHeight: Int): Unknown =
                if (canvasWidth > 0 && canvasHeight > 0) Unknown(PixelSize(canvasWidth, canvasHeight)) else notMeasured
        }
    }
}
