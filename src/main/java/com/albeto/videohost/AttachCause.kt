package com.albeto.videohost

// Why an input pipeline is attached.
enum class AttachCause { LINK_REQUEST, ENCODER_RECREATED }
