/*
 * Pairs a video host with a supplier of its input surface, which yields null by default.
 */
package br.com.albeto.projection.cleanvideo

import android.view.Surface
import com.albeto.videohost.VideoHost

class HostParts(
    val host: VideoHost,
    val inputSurface: () -> Surface? = { null },
)
