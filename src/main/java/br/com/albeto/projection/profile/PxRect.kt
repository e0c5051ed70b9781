/*
 * Axis-aligned pixel box with exclusive right and bottom edges, so width is right minus left.
 */
package br.com.albeto.projection.profile

/**
 * Caixa absoluta em px, com comparação de bounds ([intersects]/[contains]).
 */
data class PxRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Strict comparisons mean boxes that merely share an edge, like right 10 and left 10, do not
     * intersect.
     */
    fun intersects(o: PxRect) = left < o.right && o.left < right && top < o.bottom && o.top < bottom
    /**
     * Inclusive bounds, so every box contains itself.
     */
    fun contains(o: PxRect) = o.left >= left && o.top >= top && o.right <= right && o.bottom <= bottom
    fun offset(dx: Int, dy: Int) = PxRect(left + dx, top + dy, right + dx, bottom + dy)
}
