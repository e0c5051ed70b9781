/*
 * Five outcomes: one queued, one storing parameter sets, three drops.
 */
package com.albeto.bikelink.video

enum class OfferResult {
  QUEUED,
  PARAMETER_SETS_STORED,
  DROPPED_WAITING_FOR_KEYFRAME,
  DROPPED_INVALID,
  DROPPED_BACKLOG,
}
