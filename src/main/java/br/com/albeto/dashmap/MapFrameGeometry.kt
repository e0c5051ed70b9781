package br.com.albeto.dashmap

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The picture the engine is asked to draw, picked once from the dash's size.
 *
 * The rider is held near the bottom; the margin scales with the short side,
 * and the picture's side is capped.
 *
 * The core fits the dash: the picture's centre is the rider and the far
 * corners are within sight.
 */
class MapFrameGeometry(val width: Int, val height: Int) {

    // --- Where the rider sits and how far out the picture goes ---

    /** The rider, horizontally centred: ahead toward the top. */
    val anchorX: Double = width / 2.0
    /**
     * On an 800×480 dash the rider sits at (400, 336).
     */
    val anchorY: Double = height * ANCHOR_DOWN

    /** The distance from the rider to the farthest corner of the dash. */
    val reachPx: Double = run {
        val x = max(anchorX, width - anchorX)
        val y = max(anchorY, height - anchorY)
        // 800×480: sqrt(400² + 336²) ≈ 522.4 px.
        sqrt(x * x + y * y)
    }

    /** The extra ground beyond the reach on each side. */
    val marginPx: Int = (min(width, height) * MARGIN_OF_SHORT_SIDE)
        .toInt().coerceIn(MIN_MARGIN_PX, MAX_MARGIN_PX)

    /** The picture's side: the core plus the margin on both sides, capped, and even. */
    val tileSidePx: Int = run {
        // 800×480: 2 × (523 + 201) = 1448 px. Very large dashes stop at 2048.
        val side = (2 * (ceil(reachPx).toInt() + marginPx)).coerceAtMost(MAX_TILE_SIDE_PX)
        side + side % 2
    }

    /** The guaranteed ground, up to the core that fits inside the margin. */
    val coverPx: Double = min(reachPx, tileSidePx / 2.0 - marginPx)

    companion object {
        /** Anchor at this fraction down the dash. */
        const val ANCHOR_DOWN = 0.70

        /** The margin as a share of the short side. */
        const val MARGIN_OF_SHORT_SIDE = 0.42
        const val MIN_MARGIN_PX = 64
        const val MAX_MARGIN_PX = 220

        /** The largest picture side. */
        const val MAX_TILE_SIDE_PX = 2048
    }
}
