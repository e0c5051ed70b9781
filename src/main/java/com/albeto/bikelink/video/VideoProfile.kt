/*
 * Two profile choices: BASELINE_3_1 or ENCODER_DEFAULT, with no other values.
 */
package com.albeto.bikelink.video

enum class VideoProfile {
  BASELINE_3_1,
  ENCODER_DEFAULT,
}
