package com.albeto.videohost.android

import android.view.Surface

import com.albeto.videohost.VideoHost
import com.albeto.videohost.VideoHostConfig
import com.albeto.videohost.VideoHostListener

/**
 * A [VideoHost] on the Android platform whose input is tapped through an
 * [InputTappingPlatform]. [inputSurface] exposes that platform's input
 * surface while the host is running.
 */
class AppVideoHost private constructor(
    val host: VideoHost,
    private val platform: InputTappingPlatform,
) {
    companion object {
        /** Exposed for Java callers. */
        @JvmStatic
        fun create(
            config: VideoHostConfig,
            listener: VideoHostListener,
        ): AppVideoHost {
            // The same platform instance goes to the host and is kept here, so the surface read
            // later comes from the platform that host uses.
            val platform = InputTappingPlatform(AndroidVideoPlatform())
            return AppVideoHost(VideoHost(config, platform, listener), platform)
        }
    }

    /**
     * Null whenever the host is not running, whatever surface the platform still holds.
     */
    val inputSurface: Surface? get() = if (host.isRunning) platform.inputSurface else null
}
