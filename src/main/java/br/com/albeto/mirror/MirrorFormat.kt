/*
 * Holds width, height, frame rate, bitrate in bits per second and a baseline flag as one value.
 */
package br.com.albeto.mirror

data class MirrorFormat(val width: Int, val height: Int, val frameRate: Int, val bitrateBps: Int, val baseline: Boolean)
