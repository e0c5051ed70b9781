package com.albeto.videohost

// What the bounded encoded-unit queue does when it is full.
enum class QueueOverflowPolicy { RESYNC_ON_KEY_FRAME, DROP_OLDEST }
