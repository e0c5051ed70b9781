/*
 * Holds the per-model video encoder settings that each DashModel carries as its tuning.
 */
package com.albeto.bikelink.model

import com.albeto.bikelink.video.VideoProfile

data class VideoTuning(
    val frameRate: Int,
    val bitrateBps: Int,
    val keyFrameIntervalSeconds: Int,
    val profile: VideoProfile,
)
