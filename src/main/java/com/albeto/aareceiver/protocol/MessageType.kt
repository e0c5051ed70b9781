package com.albeto.aareceiver.protocol

/**
 * Android Auto control/media channel message-type numbers. These are the 16-bit ids wrapped around each
 * decrypted control-plane and media-plane payload. Names are grouped by the service that introduces them.
 */
object MessageType {
    // generic service discovery / version
    const val CODEC_CONFIG = 1
    const val VERSION_REQUEST = 0x0001
    const val VERSION_RESPONSE = 0x0002
    const val TLS_DATA = 0x0003
    const val AUTH_COMPLETE = 0x0004
    const val SERVICE_DISCOVERY_REQUEST = 0x0005
    const val SERVICE_DISCOVERY_RESPONSE = 0x0006
    // generic channel
    const val CHANNEL_OPEN_REQUEST = 0x0007
    const val CHANNEL_OPEN_RESPONSE = 0x0008
    const val CHANNEL_CLOSE = 0x0009
    const val PING_REQUEST = 0x000B
    const val PING_RESPONSE = 0x000C
    const val NAV_FOCUS_REQUEST = 0x000D
    const val NAV_FOCUS_NOTIFICATION = 0x000E
    const val SHUTDOWN_REQUEST = 0x000F
    const val SHUTDOWN_RESPONSE = 0x0010
    const val VOICE_SESSION = 0x0011
    const val AUDIO_FOCUS_REQUEST = 0x0012
    const val AUDIO_FOCUS_NOTIFICATION = 0x0013

    // media sink channel
    const val MEDIA_DATA = 0 // real codec payload bytes
    /**
     * Ids from 0x8000 up are scoped to a channel: 0x8001 is MEDIA_START here but also
     * SENSOR_START_REQUEST, NAV_FEED_STARTED and INPUT_REPORT below, so a number alone does not
     * identify a message until its channel is known.
     */
    const val MEDIA_SETUP = 0x8000
    const val MEDIA_START = 0x8001
    const val MEDIA_STOP = 0x8002
    const val MEDIA_CONFIG = 0x8003
    const val MEDIA_ACK = 0x8004
    const val MIC_REQUEST = 0x8005
    const val MIC_RESPONSE = 0x8006

    // sensor channel
    const val SENSOR_START_REQUEST = 0x8001
    const val SENSOR_START_RESPONSE = 0x8002
    const val SENSOR_REPORT = 0x8003

    // navigation channel
    const val NAV_GUIDANCE_STATUS = 0x8003
    const val NAV_MANEUVER = 0x8004
    const val NAV_DISTANCE = 0x8005
    const val NAV_FEED_STARTED = 0x8001
    const val NAV_FEED_STOPPED = 0x8002
    const val NAV_ROUTE_STATE = 0x8006
    const val NAV_POSITION = 0x8007

    // input channel
    const val INPUT_REPORT = 0x8001
    const val KEY_BINDING_REQUEST = 0x8002
    const val KEY_BINDING_RESPONSE = 0x8003

    // media sink service types that matter to the receiver
    const val VIDEO_FOCUS_REQUEST = 0x8007
    const val VIDEO_FOCUS_NOTIFICATION = 0x8008
}
