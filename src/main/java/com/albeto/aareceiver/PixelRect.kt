/*
 * Pixel rectangle given by its top-left corner plus width and height.
 */
package com.albeto.aareceiver

data class PixelRect(val left: Int, val top: Int, val width: Int, val height: Int)
