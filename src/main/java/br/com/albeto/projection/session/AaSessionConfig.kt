package br.com.albeto.projection.session

import br.com.albeto.projection.dash.AaFrame
import br.com.albeto.projection.dash.AaFrameMargins

import com.albeto.dashprofiles.DashCatalog

// What the session advertises to the head unit.
//
//  - video          — the HU resolution + fps from the resolved dash profile.
//  - dpiOverride    — the raw integer override (null → probe).
//  - contentMargins — the margins of the content inside the frame.
data class AaSessionConfig(
    val video: AaFrame,
    val dpiOverride: Int?,
    val contentMargins: AaFrameMargins,
) {
    /**
     * Each read of DEFAULT builds a new instance, so compare it with == (data-class equality),
     * never ===. It has no DPI override, so DPI is probed, and no content margins.
     */
    companion object {
        // Built fresh from the catalog's default dash family on every read.
        val DEFAULT: AaSessionConfig
            get() = AaSessionConfig(
                AaFrame.of(DashCatalog.defaultFamily.description.frame),
                null,
                AaFrameMargins.NONE,
            )
    }
}
