package com.albeto.videohost

// Which part of rendering failed.
enum class RenderFailureKind { LATCH, LIVE_FRAME, IDLE_FRAME, OUTPUT, CAPTURE, OTHER }
