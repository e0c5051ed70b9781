package com.albeto.videohost.android

import android.os.SystemClock

import com.albeto.videohost.VideoHost
import com.albeto.videohost.VideoHostConfig
import com.albeto.videohost.VideoHostListener

/**
 * Android factory: builds a [VideoHost] backed by [AndroidVideoPlatform].
 */
object AndroidVideoHost {
    @JvmStatic
    @JvmOverloads
    fun create(
        config: VideoHostConfig,
        listener: VideoHostListener = object : VideoHostListener {},
    ): VideoHost = VideoHost(config, AndroidVideoPlatform(), listener)

    /**
     * Monotonic milliseconds since boot, from `SystemClock.elapsedRealtime()`.
     */
    @JvmStatic
    fun nowMs(): Long = SystemClock.elapsedRealtime()
}
