package com.albeto.dashprofiles

/**
 * Geometry helpers for dash canvases: coded frames, side reserve, usable
 * height, density and aspect margins.
 */
internal object DashGeometry {

    /** Density at which the usable height equals [DENSITY_TARGET_HEIGHT_DP] dp. */
    private const val DENSITY_BASE = 160L

    /** Highest density handed out. */
    private const val DENSITY_MAX = 320L

    /** Lowest density handed out. */
    private const val DENSITY_MIN = 96L

    /** The usable height, in dp, that every density aims for. */
    private const val DENSITY_TARGET_HEIGHT_DP = 475L

    /** Canvas sides are floored to multiples of this before matching frames. */
    private const val ENCODER_STEP = 16

    /** Smallest side a scaled target is drawn with. */
    private const val MIN_DRAWN_SIDE = 16L

    /** Smallest canvas width that gets a side reserve. */
    private const val RESERVE_MIN_WIDTH = 320

    /** Smallest canvas height that gets a side reserve. */
    private const val RESERVE_MIN_HEIGHT = 120

    /** Share of the canvas width, in percent, taken by the side reserve. */
    private const val RESERVE_PERCENT = 12L

    /** The coded frames a dash can be streamed at, landscape first. */
    val standardFrames: List<PixelSize> = listOf(
        PixelSize(800, 480),
        PixelSize(1280, 720),
        PixelSize(720, 1280),
        PixelSize(1080, 1920),
    )

    /**
     * mod keeps the remainder non-negative, so this always floors downward; 1000 becomes 992.
     */
    private fun floorToEncoderStep(value: Int): Int =
        value - value.mod(ENCODER_STEP)

    /**
     * The standard frame that matches one side of the canvas, floored to the
     * encoder step, while its other side still holds the canvas, preferring
     * the smallest surplus. Null when no standard frame matches.
     */
    fun exactFit(canvasWidth: Int, canvasHeight: Int): PixelSize? {
        val width = floorToEncoderStep(canvasWidth)
        val height = floorToEncoderStep(canvasHeight)
        // Surplus is measured against the floored sides, and ties go to the earlier frame in
        // standardFrames. Canvas 800x400 matches 800x480 with a surplus of 80; canvas 800x500
        // floors to 800x496 and matches nothing.
        return standardFrames
            .filter { (it.width == width && it.height >= height) || (it.height == height && it.width >= width) }
            .minByOrNull { (it.width.toLong() - width) + (it.height.toLong() - height) }
    }

    /**
     * The first standard frame of the canvas orientation that holds the
     * canvas, or the last frame of that orientation when none does.
     */
    fun fallbackFrame(canvasWidth: Int, canvasHeight: Int): PixelSize {
        // A square canvas counts as landscape because the comparison is strict.
        val portrait = canvasHeight > canvasWidth
        // standardFrames lists both orientations, so sameFormat is never empty and last() always
        // has a frame to return.
        val sameFormat = standardFrames.filter { (it.height > it.width) == portrait }
        return sameFormat.firstOrNull { it.width >= canvasWidth && it.height >= canvasHeight }
            ?: sameFormat.last()
    }

    /** The coded frame for a canvas: matching standard when possible. */
    fun codedFrameFor(canvasWidth: Int, canvasHeight: Int): PixelSize =
        exactFit(canvasWidth, canvasHeight) ?: fallbackFrame(canvasWidth, canvasHeight)

    /**
     * The width taken from a large enough landscape canvas, [RESERVE_PERCENT]
     * of its width rounded down to an even number; zero otherwise.
     */
    fun sideReserve(canvasWidth: Int, canvasHeight: Int): Int {
        // Portrait canvases never get a reserve, but square ones do.
        if (
            canvasWidth < RESERVE_MIN_WIDTH ||
            canvasHeight < RESERVE_MIN_HEIGHT ||
            canvasWidth < canvasHeight
        ) return 0
        // Int times Long is computed in Long, so the product cannot overflow Int.
        val perSide = roundedDiv(canvasWidth * RESERVE_PERCENT, 100)
        // A 1010 wide canvas gives 12120 / 100 = 121.2, which rounds to 121 and then drops to the
        // even 120.
        return (perSide - perSide % 2).toInt()
    }

    /**
     * The height left for content when the target is fitted into the frame.
     * A target that fits keeps its own height; a target wider than the frame
     * is scaled down; otherwise the full frame height is used.
     */
    fun usableHeight(
        frameWidth: Int,
        frameHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Int = when {
        targetWidth <= 0 || targetHeight <= 0 -> frameHeight
        targetWidth <= frameWidth && targetHeight <= frameHeight -> targetHeight
        // Here the target is wider in aspect than the frame, so its height is scaled to the frame
        // width. Frame 800x480 with target 1000x400 gives 800 * 400 / 1000 = 320.
        isFrameNarrower(frameWidth, frameHeight, targetWidth, targetHeight) ->
            scaledSide(frameWidth, targetHeight, targetWidth, frameHeight)
        else -> frameHeight
    }

    /**
     * The density that maps the usable height onto [DENSITY_TARGET_HEIGHT_DP]
     * dp, clamped to [DENSITY_MIN]..[DENSITY_MAX].
     */
    fun densityForUsableHeight(usableHeight: Int): Int = minOf(
        DENSITY_MAX,
        maxOf(
            DENSITY_MIN,
            roundedDiv(usableHeight.toLong() * DENSITY_BASE, DENSITY_TARGET_HEIGHT_DP)
        ),
    ).toInt()

    /** The density for a canvas, from its coded frame and side reserve. */
    fun densityFor(canvasWidth: Int, canvasHeight: Int): Int {
        val codedFrame = codedFrameFor(canvasWidth, canvasHeight)
        val presentationWidth = canvasWidth - sideReserve(canvasWidth, canvasHeight)
        // Canvas 1920x720 has no exact fit and falls back to 1280x720. Its reserve is 230, so the
        // presentation width is 1690. The scaled height is 921600 / 1690 ≈ 545, which gives a
        // density of 545 * 160 / 475 ≈ 184.
        return densityForUsableHeight(
            usableHeight(codedFrame.width, codedFrame.height, presentationWidth, canvasHeight)
        )
    }

    /**
     * The horizontal and vertical margins left over when the target aspect
     * is fitted into the frame.
     */
    fun aspectMargins(
        frameWidth: Int,
        frameHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): AspectMargins = when {
        targetWidth <= 0 || targetHeight <= 0 -> AspectMargins(0, 0)
        // scaledSide never exceeds the frame side, so both margins are always zero or more.
        isFrameNarrower(frameWidth, frameHeight, targetWidth, targetHeight) ->
            AspectMargins(
                0,
                frameHeight - scaledSide(
                    dimension = frameWidth,
                    opposing = targetHeight,
                    targetOpposing = targetWidth,
                    frameOpposing = frameHeight,
                ),
            )
        else -> AspectMargins(
            frameWidth - scaledSide(
                dimension = frameHeight,
                opposing = targetWidth,
                targetOpposing = targetHeight,
                frameOpposing = frameWidth,
            ),
            0,
        )
    }

    /** The scaled side, clamped between [MIN_DRAWN_SIDE] and the frame side. */
    private fun scaledSide(
        dimension: Int,
        opposing: Int,
        targetOpposing: Int,
        frameOpposing: Int,
    ): Int = minOf(
        frameOpposing.toLong(),
        maxOf(
            MIN_DRAWN_SIDE,
            roundedDiv(dimension.toLong() * opposing, targetOpposing.toLong()),
        ),
    ).toInt()

    /** Division rounding halves up. */
    private fun roundedDiv(numerator: Long, denominator: Long): Long =
        (2 * numerator + denominator).floorDiv(2 * denominator)

    /**
     * The aspect ratios are compared by cross-multiplying in Long, which needs no division and
     * cannot overflow. When the aspects are equal this is false, so the horizontal margin comes
     * out exactly zero.
     */
    private fun isFrameNarrower(
        frameWidth: Int,
        frameHeight: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): Boolean = frameWidth.toLong() * targetHeight < targetWidth.toLong() * frameHeight
}
