/*
 * Touch gesture kinds; TouchEvent.parse maps wire codes 1, 2 and 3 to these.
 */
package com.albeto.bikelink.media

enum class TouchAction { UP, DOWN, MOVE }
