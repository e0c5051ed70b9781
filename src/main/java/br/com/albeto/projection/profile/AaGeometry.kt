package br.com.albeto.projection.profile

/**
 * The geometry facts of a [DashProfile]:
 *  - [dpi] is the density dpi.
 *  - [frameW]×[frameH] is the frame size.
 *  - [marginW]×[marginH] is the margin.
 */
data class AaGeometry(
    val profileId: String?,
    val frameW: Int,
    val frameH: Int,
    val dpi: Int,
    val marginW: Int,
    val marginH: Int,
) {
    /** Compact key combining the profile id and all geometry values. */
    val signature: String get() = "${profileId ?: "-"} ${frameW}x$frameH @$dpi m${marginW}x$marginH"

    fun describe(): String =
        "profile ${profileId ?: "-"}, AA ${frameW}x$frameH @$dpi dpi, margins ${marginW}x$marginH"
}
