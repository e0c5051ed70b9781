package com.albeto.dashprofiles

/**
 * The fixed log lines for the dash profile handling.
 */
internal object DashMessages {
    /** Logged when the frame pin of the previous session has been cleared. */
    const val PIN_CLEARED = "[profile] frame pin of the previous session cleared"

    /** "remembered dash: <label>, Android Auto WxH at N dpi" */
    fun rememberedDash(d: DashDescription): String =
        "[profile] remembered dash: ${d.label}, Android Auto ${frameText(d)}"

    /** "dash identified: <label>" */
    fun identified(d: DashDescription): String =
        "[profile] dash identified: ${d.label}"

    /** "dash not recognised, using <label> (experimental)" */
    fun notRecognised(d: DashDescription): String =
        "[profile] dash not recognised, using ${d.label} (experimental)"

    /** "unknown dash measured: <label>, Android Auto WxH at N dpi, ..." */
    fun unknownDashMeasured(d: DashDescription): String =
        "[profile] unknown dash measured: ${d.label}, Android Auto ${frameText(d)} from the next " +
                "connection, encoder ${d.frameRate} fps ${d.bitRate / 1000} kbps"

    /**
     * "remembered unknown dash: <label>, Android Auto WxH at N dpi"
     */
    fun rememberedUnknownDash(d: DashDescription): String =
        "[profile] remembered unknown dash: ${d.label}, Android Auto ${frameText(d)}"

    /** "WxH at N dpi" of the coded frame. */
    private fun frameText(d: DashDescription): String =
        "${d.codedFrame.width}x${d.codedFrame.height} at ${d.density} dpi"
}
