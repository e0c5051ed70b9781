/*
 * Stores a card's edges and derives its size and overlap; strict comparisons mean rectangles
 * sharing only an edge, like right 100 and left 100, don't intersect.
 */
package br.com.albeto.projection.profile

/** Rectangle occupied by a dashboard card. */
data class ZoneRect(
    val kind: DashCard,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    fun intersects(o: ZoneRect): Boolean =
        left < o.right && o.left < right && top < o.bottom && o.top < bottom
}
