/*
 * Inclusive pixel rectangle: width counts both edges, so left=10 and right=19 give 10. similar
 * requires all four edges within tol.
 */
package br.com.albeto.projection.navapp

import kotlin.math.abs

data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width get() = right - left + 1
    val height get() = bottom - top + 1
    val centerX get() = (left + right) / 2
    val centerY get() = (top + bottom) / 2

    fun similar(o: Box?, tol: Int) =
        o != null && abs(left - o.left) <= tol && abs(top - o.top) <= tol &&
            abs(right - o.right) <= tol && abs(bottom - o.bottom) <= tol
}
