package com.albeto.videohost

// Why a key frame was requested.
enum class KeyFrameRequestSource { ATTACH, LINK, HOST, QUEUE_RESYNC }
