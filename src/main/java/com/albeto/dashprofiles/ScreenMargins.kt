/*
 * Holds four integer margins, one for each edge: top, bottom, left and right.
 */
package com.albeto.dashprofiles

data class ScreenMargins(val top: Int, val bottom: Int, val left: Int, val right: Int)
