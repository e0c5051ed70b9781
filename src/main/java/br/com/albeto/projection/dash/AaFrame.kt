package br.com.albeto.projection.dash

import com.albeto.dashprofiles.ProjectionFrame

/**
 * Width, height and density of a projection frame, as one immutable value
 * so a reader never pairs one frame's width with another's height.
 */
data class AaFrame(val width: Int, val height: Int, val dpi: Int) {

    /**
     * A null or unchanged density returns this same instance; only a different density makes a
     * copy.
     */
    fun withDpi(dpi: Int?): AaFrame =
        if (dpi == null || dpi == this.dpi) this else copy(dpi = dpi)

    companion object {
        fun of(frame: ProjectionFrame) = AaFrame(frame.width, frame.height, frame.density)
    }
}
