package com.albeto.dashprofiles

/**
 * Which dash is in play and which frame, if any, is pinned. Value type: every
 * transition returns a new one.
 */
data class DashSelection(
    val active: ActiveDash,
    /**
     * A frame kept in force across a change of dash, or `null` when the frame
     * follows the active dash's description.
     */
    val pinnedFrame: ProjectionFrame? = null,
) {
    val description: DashDescription get() = active.description

    /** The pinned frame, or the active dash's own frame, at the requested density. */
    fun frameInForce(densityRequest: Int?): ProjectionFrame =
        (pinnedFrame ?: description.frame).withDensity(densityRequest)

    /** The active dash's own frame at the requested density, ignoring any pin. */
    fun ownFrame(densityRequest: Int?): ProjectionFrame =
        description.frame.withDensity(densityRequest)

    /**
     * Start a session. Any pin is cleared. The session opens on a remembered
     * unknown dash when its canvas is known, else on the remembered family, else
     * on the current dash, where an unknown one gives way to the default family.
     */
    fun sessionStarting(
        rememberedId: String?,
        rememberedCanvas: PixelSize?,
    ): SelectionUpdate {
        val messages = mutableListOf<String>()
        if (pinnedFrame != null) {
            messages += "[profile] frame pin of the previous session cleared"
        }
        // A remembered canvas with a zero or negative side counts as not remembered, so the
        // session falls back to the family or the current dash.
        val canvas = rememberedCanvas?.takeIf { it.isPositive }
        val family = DashCatalog.familyById(rememberedId)
        val next = when {
            DashCatalog.isUnknownDashId(rememberedId) && canvas != null ->
                ActiveDash.Unknown.measuredAt(canvas.width, canvas.height).also {
                    messages += DashMessages.rememberedUnknownDash(it.description)
                }

            family != null ->
                ActiveDash.Known(family).also {
                    // Announced only when the remembered family differs from the dash already
                    // active.
                    if (it != active) messages += DashMessages.rememberedDash(it.description)
                }

            // Nothing usable remembered: keep the current dash, but an unknown one
            // gives way to the default family.
            active is ActiveDash.Unknown -> ActiveDash.Known(DashCatalog.defaultFamily)
            else -> active
        }
        // The pin is dropped on every branch, even when the dash stays the same.
        return SelectionUpdate(DashSelection(active = next, pinnedFrame = null), messages)
    }

    /**
     * Apply the result of identifying the dash from [report]. An unrecognised
     * dash keeps the current unknown one, or becomes an unmeasured unknown dash.
     */
    fun dashIdentified(report: DashReport, densityRequest: Int?): IdentificationUpdate {
        val identification = DashIdentifier.identify(report)
        // An unrecognised report keeps a current unknown dash with its measured canvas, while a
        // known dash falls back to an unmeasured unknown one.
        val next = identification.family?.let { ActiveDash.Known(it) }
            ?: active.takeIf { it is ActiveDash.Unknown }
            ?: ActiveDash.Unknown.notMeasured
        val message = identification.family
            ?.let { DashMessages.identified(ActiveDash.Known(it).description) }
            ?: DashMessages.notRecognised(next.description)
        return IdentificationUpdate(
            selection = replaceActive(next, densityRequest),
            messages = listOf(message),
            identification = identification,
        )
    }

    /**
     * Re-measure an unknown dash when a new positive canvas is reported;
     * otherwise the selection stays as it is.
     */
    fun canvasReported(
        canvasWidth: Int,
        canvasHeight: Int,
        densityRequest: Int?,
    ): SelectionUpdate {
        val current = active
        // Known dashes, non-positive sizes and an unchanged canvas return this same instance with
        // no messages.
        if (current !is ActiveDash.Unknown || canvasWidth <= 0 || canvasHeight <= 0 ||
            current.canvas == PixelSize(canvasWidth, canvasHeight)
        ) {
            return SelectionUpdate(this, emptyList())
        }
        val measured = ActiveDash.Unknown.measuredAt(canvasWidth, canvasHeight)
        return SelectionUpdate(
            replaceActive(measured, densityRequest), listOf(DashMessages.unknownDashMeasured(measured.description)),
        )
    }

    /** Clears the pin; returns this selection unchanged when nothing is pinned. */
    fun pinNoLongerApplies(): DashSelection =
        if (pinnedFrame == null) this else DashSelection(active = active, pinnedFrame = null)

    /**
     * Put a different dash in place. A pinned frame survives; when nothing is
     * pinned and the new dash would change the frame in force, the previous frame
     * is pinned.
     */
    private fun replaceActive(next: ActiveDash, densityRequest: Int?): DashSelection {
        // Taken before the swap and at the same density, so the comparison below sees only what
        // the new dash changes.
        val previousFrame = frameInForce(densityRequest)
        val candidate = copy(active = next)
        if (pinnedFrame == null && candidate.frameInForce(densityRequest) != previousFrame) {
            // For example, with 800x480 in force, a new 1280x720 dash and nothing pinned, 800x480
            // is pinned and stays in force. The pin keeps the requested density even if later
            // requests pass null.
            return copy(active = next, pinnedFrame = previousFrame)
        }
        return candidate
    }

    companion object {
        /** The default family with nothing pinned. */
        val INITIAL: DashSelection = DashSelection(ActiveDash.Known(DashCatalog.defaultFamily))
    }
}
