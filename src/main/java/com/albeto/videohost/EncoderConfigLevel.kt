package com.albeto.videohost

// How far encoder configuration had to fall back.
enum class EncoderConfigLevel { EXPLICIT_PROFILE, ENCODER_PROFILE, MINIMAL }
