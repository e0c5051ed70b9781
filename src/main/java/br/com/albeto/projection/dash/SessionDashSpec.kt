package br.com.albeto.projection.dash

import com.albeto.dashprofiles.DashDescription

/**
 * The dash chosen for the session: its description and label, the description's frame, and the
 * frame pinned by the selection, if any.
 */
data class SessionDashSpec(
    val description: DashDescription,
    val label: String,
    val frame: AaFrame,
    val pinnedFrame: AaFrame?,
    val touchScreen: Boolean,
) {
    /**
    * The frame to report: [pinnedFrame] when present, otherwise [frame], with [dpiOverride] applied.
    */
    fun frameFor(dpiOverride: Int?): AaFrame =
        (pinnedFrame ?: frame).withDpi(dpiOverride)

    /**
     * pinnedFrame stays null when the selection pins nothing, so frameFor falls back to the
     * description's frame. Label and touchScreen are copied from the description.
     */
    companion object {
        /** Builds the session spec from a profile selection. */
        fun of(selection: com.albeto.dashprofiles.DashSelection): SessionDashSpec = SessionDashSpec(
            description = selection.description,
            label = selection.description.label,
            frame = AaFrame.of(selection.description.frame),
            pinnedFrame = selection.pinnedFrame?.let { AaFrame.of(it) },
            touchScreen = selection.description.touchScreen,
        )
    }
}
