package com.albeto.videohost

// The threads a module can run on.
enum class ModuleThread { COMPOSITOR, DECODER, CONTROL, CAPTURE }
