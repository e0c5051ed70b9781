/*
 * Color tokens and card geometry for the dash column, switched between the classic edge-to-edge
 * column and a panel over the map by layout.columnOverMap. alpha, alpha255 and panelRgb combine
 * into backgroundArgb, which both palette and DashColumnLayout use; the inset, top, gap and bottom
 * helpers feed DashColumnLayout.of. relativeLuminance, contrast and composite support
 * minimumAlpha. minimumAlpha searches for the lowest panel opacity at which the text colors keep
 * their contrast ratios over given map colors. Plain RGB tokens carry no alpha byte, and palette
 * ORs one in.
 */
package br.com.albeto.projection.profile

import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Color tokens and card geometry for the dash column, plus the contrast helpers used to
 * check the panel alphas.
 */
object DashColumnStyle {
    /** Classic column background. */
    const val COLUMN_RGB = 0x0C3444

    /** Floating panel background. */
    const val PANEL_RGB = 0x04141B

    const val ACCENT_RGB = 0x2EC4DE

    /** Primary text. */
    const val TEXT_RGB = 0xFFFFFF

    /** Secondary (label) text. */
    const val LABEL_RGB = 0xD6E6EA

    /** Day unfilled ring / track. */
    const val DAY_TRACK_RGB = 0x7A98A1

    /**
     * The night text, label, accent and panel values equal their day counterparts.
     */
    const val NIGHT_TEXT_RGB = 0xFFFFFF
    const val NIGHT_LABEL_RGB = 0xD6E6EA
    const val NIGHT_ACCENT_RGB = 0x2EC4DE
    const val NIGHT_PANEL_RGB = 0x04141B

    const val ARC_TRACK_RGB = 0x1A2F36
    const val ARC_CORE_RGB = 0xD8FAFF
    /**
     * Unlike the other tokens, this one carries its own alpha byte, so palette passes it through
     * unchanged; toInt is needed because the literal exceeds Int range.
     */
    const val ARC_GLOW_ARGB = 0xD02EC4DE.toInt()

    /**
     * Panel opacity: opaque for the classic column, otherwise [NIGHT_ALPHA] at night and
     * [DAY_ALPHA] by day.
     */
    @JvmStatic
    fun alpha(
        layout: DashLayout,
        night: Boolean,
    ): Float = if (!layout.columnOverMap) MARGIN_ALPHA else if (night) NIGHT_ALPHA else DAY_ALPHA

    /** Android paint alpha (0–255) matching [alpha]. */
    @JvmStatic
    fun alpha255(layout: DashLayout, night: Boolean): Int =
        (alpha(layout, night) * 255f).roundToInt().coerceIn(0, 255)

    /**
     * backgroundArgb puts alpha255 into the top byte of this RGB. Floating by day gives 0.78·255 ≈
     * 199, i.e. 0xC704141B; by night 115 gives 0x7304141B; classic gives 0xFF0C3444.
     */
    @JvmStatic
    fun panelRgb(layout: DashLayout): Int = if (layout.columnOverMap) PANEL_RGB else COLUMN_RGB

    /** ARGB background for the whole column. */
    @JvmStatic
    fun backgroundArgb(layout: DashLayout, night: Boolean): Int =
        (alpha255(layout, night) shl 24) or panelRgb(layout)

    /** True when the column floats over the map. */
    @JvmStatic
    fun shadowed(layout: DashLayout): Boolean = layout.columnOverMap

    /**
     * Full alpha in the top byte, ORed into the RGB tokens to make opaque ARGB colors.
     */
    private const val OPAQUE = 0xFF shl 24
    private const val CLASSIC_TEXT_RGB = 0xFFFFFF
    private const val CLASSIC_LABEL_RGB = 0x8FB5BD
    private const val CLASSIC_ACCENT_RGB = 0x2EC4DE
    private const val CLASSIC_TRACK_RGB = 0x1D4B55
    private const val CLASSIC_ARC_TRACK_RGB = 0x061D25

    const val DAY_MAP_WHITE = 0xFFFFFF

    const val DAY_MAP_DARK_ELEMENT = 0x5F6368

    const val DAY_CORNER_SHADOW_RGB = 0x12697C

    const val RAIN_RGB = 0x66C2FF

    const val INSETS_ALPHA: Float = 0.45f

    /** Colors for the classic column, or for the floating column by day or night. */
    @JvmStatic
    fun palette(layout: DashLayout, night: Boolean): ColumnPalette {
        val bg = backgroundArgb(layout, night)
        // The classic column uses its own text, label, track and arc-track tokens regardless of
        // night.
        if (!layout.columnOverMap) {
            return ColumnPalette(
                bg,
                CLASSIC_TEXT_RGB or OPAQUE,
                CLASSIC_LABEL_RGB or OPAQUE,
                CLASSIC_ACCENT_RGB or OPAQUE,
                CLASSIC_TRACK_RGB or OPAQUE,
                CLASSIC_ARC_TRACK_RGB or OPAQUE,
                ARC_GLOW_ARGB,
                ARC_CORE_RGB or OPAQUE,
                CORNER_SHADOW_RGB or OPAQUE,
                0,
                0,
                -0x36B3,
                -0x171110,
                -0x201614,
                -0x604C46,
                -0x993D01,
            )
        }
        // The floating branch switches only the track and the corner shadow between night and day.
        return ColumnPalette(
            bg,
            TEXT_RGB or OPAQUE,
            LABEL_RGB or OPAQUE,
            ACCENT_RGB or OPAQUE,
            (if (night) NIGHT_TRACK_RGB else DAY_TRACK_RGB) or OPAQUE,
            ARC_TRACK_RGB or OPAQUE,
            ARC_GLOW_ARGB,
            ARC_CORE_RGB or OPAQUE,
            (if (night) CORNER_SHADOW_RGB else DAY_CORNER_SHADOW_RGB) or OPAQUE,
            0xD000080C.toInt(),
            0x40FFFFFF,
            -0x36B3,
            -0x171110,
            -0x201614,
            -0x604C46,
            -0x993D01,
        )
    }

    /**
     * Used as the corner shadow for the classic column and for the floating column at night.
     */
    const val CORNER_SHADOW_RGB = 0x1E88A0

    const val NIGHT_MAP_BLACK = 0x0B0F14
    const val NIGHT_MAP_BRIGHT_ELEMENT = 0x9AA0A6
    const val NIGHT_TRACK_RGB = 0x3A5A63

    /**
     * Card inset from the column edges: 4 % of the column width, at least 3 px, when the
     * column floats over the map; none for the classic edge-to-edge column.
     */
    @JvmStatic
    fun cardInsetPx(layout: DashLayout, columnW: Int): Int =
        if (layout.columnOverMap && columnW > 0) (columnW * 0.04f).roundToInt().coerceAtLeast(3) else 0

    /**
     * Example: columnH 400 over the map puts the card top at 48 px; the classic column gets 0.
     */
    @JvmStatic
    fun cardTopPx(layout: DashLayout, columnH: Int): Int =
        if (layout.columnOverMap && columnH > 0) (columnH * INSETS_TOP_FRACTION).roundToInt() else 0

    /**
     * Equal to the side inset, so the card-to-music gap matches the side margins.
     */
    @JvmStatic
    fun cardGapPx(layout: DashLayout, columnW: Int): Int = cardInsetPx(layout, columnW)

    /**
     * Example: columnH 400 over the map gives a bottom of 296; the classic column reaches the full
     * columnH.
     */
    @JvmStatic
    fun cardBottomPx(layout: DashLayout, columnH: Int): Int =
        if (layout.columnOverMap && columnH > 0) (columnH * INSETS_BOTTOM_FRACTION).roundToInt() else columnH

    /**
     * Example: columnW 300 gives 24 px; at least 4 px when floating, and 0 for the classic column.
     */
    @JvmStatic
    fun cornerRadiusPx(layout: DashLayout, columnW: Int): Int =
        if (layout.columnOverMap && columnW > 0) (columnW * 0.08f).roundToInt().coerceAtLeast(4) else 0

    /**
     * Uses the standard sRGB linearization and luminance weights on the low 24 bits only, so any
     * alpha byte is ignored; the result lies in 0–1.
     */
    @JvmStatic
    fun relativeLuminance(rgb: Int): Double {
        fun lin(c: Int): Double {
            val s = c / 255.0
            return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * lin(rgb shr 16 and 0xFF) + 0.7152 * lin(rgb shr 8 and 0xFF) + 0.0722 * lin(rgb and 0xFF)
    }

    /**
     * The WCAG contrast ratio, which does not depend on argument order and ranges from 1 (equal
     * luminance) to 21 (white on black).
     */
    @JvmStatic
    fun contrast(a: Int, b: Int): Double {
        val la = relativeLuminance(a)
        val lb = relativeLuminance(b)
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /**
     * Per-channel source-over blend: alpha 1 returns fgRgb and 0 returns bgRgb. The result has no
     * alpha byte, matching the inputs of contrast.
     */
    @JvmStatic
    fun composite(fgRgb: Int, alpha: Float, bgRgb: Int): Int {
        fun ch(shift: Int): Int {
            val f = fgRgb shr shift and 0xFF
            val b = bgRgb shr shift and 0xFF
            return (f * alpha + b * (1f - alpha)).roundToInt().coerceIn(0, 255)
        }
        return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    /**
     * Tries alphas 0.00 to 1.00 in steps of 0.01 and returns the first that passes. Small texts
     * are checked only over worstMap, big text over both maps; if no step passes, the result is 1,
     * the same as fully opaque.
     */
    @JvmStatic
    fun minimumAlpha(
        panel: Int,
        smallTexts: List<Int>,
        bigText: Int,
        worstMap: Int,
        oppositeMap: Int,
    ): Float {
        for (i in 0..100) {
            val a = i / 100f
            val worstBg = composite(panel, a, worstMap)
            val oppositeBg = composite(panel, a, oppositeMap)
            if (smallTexts.all { contrast(it, worstBg) >= SMALL_TEXT_MIN } &&
                contrast(bigText, worstBg) >= BIG_TEXT_MIN &&
                contrast(bigText, oppositeBg) >= BIG_TEXT_MIN
            ) {
                return a
            }
        }
        return 1f
    }

    /**
     * By day the panel must hold contrast over a white map, with black as the opposite extreme for
     * big text.
     */
    @JvmStatic
    fun minimumDayAlpha(): Float =
        minimumAlpha(
            panel = PANEL_RGB,
            smallTexts = listOf(TEXT_RGB, LABEL_RGB),
            bigText = TEXT_RGB,
            worstMap = DAY_MAP_WHITE,
            oppositeMap = 0x000000,
        )

    /**
     * At night the worst case is the bright map element, with a white map as the opposite extreme.
     */
    @JvmStatic
    fun minimumNightAlpha(): Float =
        minimumAlpha(
            panel = PANEL_RGB,
            smallTexts = listOf(TEXT_RGB, LABEL_RGB),
            bigText = TEXT_RGB,
            worstMap = NIGHT_MAP_BRIGHT_ELEMENT,
            oppositeMap = DAY_MAP_WHITE,
        )

    /**
     * The alphas applied by alpha(); the classic column uses MARGIN_ALPHA and is fully opaque.
     */
    const val DAY_ALPHA: Float = 0.78f
    const val NIGHT_ALPHA: Float = 0.45f
    const val MARGIN_ALPHA: Float = 1f
    /** The card's top and bottom, as fractions of the column height over the map. */
    const val INSETS_TOP_FRACTION: Float = 0.12f
    const val INSETS_BOTTOM_FRACTION: Float = 0.74f

    /**
     * These match the WCAG AA minimum ratios for normal and large text.
     */
    const val SMALL_TEXT_MIN: Double = 4.5
    const val BIG_TEXT_MIN: Double = 3.0

    const val SUN_LABEL_MIN: Double = 7.0
}
