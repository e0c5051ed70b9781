@file:JvmName("AndroidVideoHostKt")

package com.albeto.videohost.android

/** H.264's MIME tag (AVC = Advanced Video Coding = H.264). */
internal const val MIME_AVC = "video/avc"
