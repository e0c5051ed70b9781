/*
 * Locates one NAL unit: its offset and length (header included, start code excluded), plus type
 * and nal_ref_idc.
 */
package com.albeto.bikelink.video

data class NalUnit(
  val offset: Int,
  val length: Int,
  val type: Int,
  val refIdc: Int,
)
