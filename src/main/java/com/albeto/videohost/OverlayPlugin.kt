package com.albeto.videohost

// A plugin that draws on top of the composited canvas.
interface OverlayPlugin {
    fun draw(frame: OverlayFrame)

    // Whether the plugin has content that has not been drawn yet.
    fun hasNewContent(): Boolean = false

    /**
     * Does nothing by default; override it only when the plugin holds resources.
     */
    fun release() {}
}
