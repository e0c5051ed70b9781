package br.com.albeto.mirror

/**
 * Places a source frame on a target panel: whole and letterboxed, cropped to fill, or as a
 * landscape band cut from a portrait frame.
 */
object MirrorFit {
    /** A fill that would crop away more than this share of the frame's area falls back to fit. */
    const val MAX_CROP_LOSS_PERCENT = 30

    /** Where the landscape band's vertical centre sits, as a share of the frame's height. */
    const val BAND_CENTER_PERCENT = 58

    /** The upright orientation, also used for out-of-range values. */
    const val ORIENTATION_UP = 1

    fun plan(
        source: MirrorSource,
        targetWidth: Int,
        targetHeight: Int,
        mode: MirrorFitMode,
        keepLandscape: Boolean,
    ): MirrorPlan? {
        // Sizes are rounded down to even, so 2 is the smallest target that still yields a nonzero
        // canvas.
        if (source.width <= 0 || source.height <= 0 || targetWidth < 2 || targetHeight < 2) return null
        val up = uprightTurn(source.orientation)
        // Orientations 5..8 swap the frame's axes.
        val swap = up >= 5
        val uprightW = if (swap) source.height else source.width
        val uprightH = if (swap) source.width else source.height
        val portrait = uprightH > uprightW
        // A portrait frame with keepLandscape always gets the band, whatever the mode.
        if (keepLandscape && portrait) {
            return landscapeBand(up, uprightW, uprightH, targetWidth, targetHeight)
        }
        if (mode == MirrorFitMode.FILL) {
            // A fill that would crop too much returns null and falls through to fit.
            fill(up, uprightW, uprightH, targetWidth, targetHeight, portrait)?.let { return it }
        }
        return fit(up, uprightW, uprightH, targetWidth, targetHeight, portrait)
    }

    /** Max area that fits `target` preserving the source aspect, centered. */
    private fun fit(up: Int, uprightW: Int, uprightH: Int, targetWidth: Int, targetHeight: Int, portrait: Boolean): MirrorPlan {
        val canvasW: Int
        val canvasH: Int
        // Aspects are compared by cross-multiplying in Long to avoid Int overflow. For a 1920x1080
        // source on 800x600, 600*1920 >= 800*1080, so width binds: the canvas is 800x450 at y
        // offset 74.
        if (targetHeight.toLong() * uprightW >= targetWidth.toLong() * uprightH) {
            canvasW = targetWidth.even()
            canvasH = rounded(canvasW.toLong() * uprightH, uprightW).even().coerceIn(2, targetHeight.even())
        } else {
            canvasH = targetHeight.even()
            canvasW = rounded(canvasH.toLong() * uprightW, uprightH).even().coerceIn(2, targetWidth.even())
        }
        return MirrorPlan(
            up, 0, 0, uprightW, uprightH,
            ((targetWidth - canvasW) / 2).even(), ((targetHeight - canvasH) / 2).even(),
            canvasW, canvasH, portrait, MirrorFitMode.FIT,
        )
    }

    /** The centered crop of the source at the target's aspect, filling the whole target. Null when
     *  the crop would lose more than [MAX_CROP_LOSS_PERCENT] of the frame's area. */
    private fun fill(up: Int, uprightW: Int, uprightH: Int, targetWidth: Int, targetHeight: Int, portrait: Boolean): MirrorPlan? {
        val sourceW: Int
        val sourceH: Int
        if (targetHeight.toLong() * uprightW >= targetWidth.toLong() * uprightH) {
            // For 1920x1080 on 800x600, sourceW = 800*1080/600 = 1440 at full height, a 25% loss,
            // which is accepted.
            sourceW = rounded(targetWidth.toLong() * uprightH, targetHeight).coerceIn(1, uprightW)
            sourceH = uprightH
        } else {
            sourceH = rounded(targetHeight.toLong() * uprightW, targetWidth).coerceIn(1, uprightH)
            sourceW = uprightW
        }
        // Truncating the kept share rounds the loss up. Keeping 69.9% gives 31 and is rejected,
        // while keeping 70.5% gives 30 and passes.
        val areaLossPercent = 100L - 100L * (sourceW.toLong() * sourceH) / (uprightW.toLong() * uprightH)
        if (areaLossPercent > MAX_CROP_LOSS_PERCENT) return null
        return MirrorPlan(
            up, (uprightW - sourceW) / 2, (uprightH - sourceH) / 2, sourceW, sourceH,
            0, 0, targetWidth.even(), targetHeight.even(), portrait, MirrorFitMode.FILL,
        )
    }

    /** A band across the frame's full width at the target's aspect, its vertical centre at
     *  [BAND_CENTER_PERCENT] of the frame's height, kept inside the frame. */
    private fun landscapeBand(up: Int, uprightW: Int, uprightH: Int, targetWidth: Int, targetHeight: Int): MirrorPlan {
        val sourceH = rounded(uprightW.toLong() * targetHeight, targetWidth).coerceIn(1, uprightH)
        // For a 1080x1920 frame on 800x480, the band is 648 high, centred at 1113, so its top is
        // 789. The top is clamped to 0..1272.
        val centered = (uprightH.toLong() * BAND_CENTER_PERCENT / 100).toInt() - sourceH / 2
        return MirrorPlan(
            up, 0, centered.coerceIn(0, uprightH - sourceH), uprightW, sourceH,
            0, 0, targetWidth.even(), targetHeight.even(), false, MirrorFitMode.FILL,
        )
    }

    /** The orientation that turns a frame with the given attachment orientation upright: 5 and 7
     *  swap, as do 6 and 8; the others map to themselves. */
    fun uprightTurn(attachment: Int): Int = when (val orientation = normalise(attachment)) {
        5 -> 7
        6 -> 8
        7 -> 5
        8 -> 6
        else -> orientation
    }

    /**
     * Rounds half up for non-negative values, so 7/2 gives 4.
     */
    private fun rounded(numerator: Long, denominator: Int): Int = ((numerator + denominator / 2) / denominator).toInt()

    /**
     * Clears the low bit, rounding down to even: 451 becomes 450.
     */
    private fun Int.even(): Int = this and 1.inv()

    fun normalise(orientation: Int): Int =
        if (orientation in 1..8) orientation else ORIENTATION_UP
}
