package com.albeto.bikelink.video

internal enum class VideoProfile {
  BASELINE_3_1,
  ENCODER_DEFAULT,
}
