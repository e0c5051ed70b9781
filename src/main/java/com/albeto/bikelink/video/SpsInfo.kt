/*
 * Profile, level and cropped picture size read from an SPS.
 */
package com.albeto.bikelink.video

internal data class SpsInfo(
  val profileIdc: Int,
  val levelIdc: Int,
  val width: Int,
  val height: Int,
)
