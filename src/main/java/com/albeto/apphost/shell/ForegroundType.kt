package com.albeto.apphost.shell

/** The `foregroundServiceType` bits a projection service may request. */
enum class ForegroundType { CONNECTED_DEVICE, LOCATION, MICROPHONE }
