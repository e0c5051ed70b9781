/*
 * Thrown by BitReader on reads past its data or oversized Exp-Golomb codes.
 */
package com.albeto.bikelink.video

internal class BitstreamException : Exception("unreadable bitstream")
