/*
 * Forwards each EncodedVideo call to the link's current pipeline, reading link.pipeline anew every
 * time; with no pipeline, the calls do nothing and poll returns null.
 */
package br.com.albeto.projection.cleanlink

import br.com.albeto.projection.session.AaLink

/** Delegates to the link's pipeline when it currently has one. */
class PipelineVideo(private val link: AaLink) : EncodedVideo {

    override fun configure(width: Int, height: Int) {
        link.pipeline?.configureBikeCanvas(width, height)
    }

    override fun attach() {
        link.pipeline?.onBikeDataStart()
    }

    override fun requestKeyFrame() {
        link.pipeline?.requestKeyframe("bike link")
    }

    override fun poll(): ByteArray? = link.pipeline?.pollFrame(0)
}
