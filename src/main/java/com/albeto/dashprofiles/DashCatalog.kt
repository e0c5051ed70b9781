package com.albeto.dashprofiles

/**
 * **Carbit** dash catalogue.
 *
 * [descriptions] / [catalogue] list every [DashFamily] plus [unknownDash].
 */
object DashCatalog {

    /** Protocol name used in [DashDescription.protocol]. */
    const val PROTOCOL = "carbit"

    /** Stable id of the unknown / generic Carbit dash. */
    const val UNKNOWN_DASH_ID = "carbit_generic"

    /**
     * unknownDash copies this family's description, so changing the default also changes every
     * field of the fallback that is not overridden.
     */
    val defaultFamily: DashFamily = DashFamily.CFMOTO_675SR_R
    /**
     * Properties initialise top to bottom: unknownDash needs defaultFamily, and descriptions needs
     * unknownDash, so keep this order. Families appear in declaration order, with unknownDash
     * last.
     */
    val families: List<DashFamily> = DashFamily.entries

    /**
     * Fallback when the dash is unknown, based on [defaultFamily] with no coverage.
     * [unknownDashMeasured] fills in the geometry for a measured canvas.
     */
    val unknownDash: DashDescription = defaultFamily.description.copy(
        id = UNKNOWN_DASH_ID,
        label = "Carbit generic (unknown dash)",
        trustLevel = TrustLevel.EXPERIMENTAL,
        knownCanvas = null,
        frameRate = 24,
        bitRate = 2_000_000,
        touchScreen = false,
        presentation = defaultFamily.description.presentation.copy(models = emptyList()),
    )

    /** [unknownDash] sized for [canvasWidth]×[canvasHeight] when both are positive. */
    fun unknownDashMeasured(canvasWidth: Int?, canvasHeight: Int?): DashDescription {
        // If either side is null or not positive, the unmeasured fallback is returned with
        // knownCanvas still null.
        if (canvasWidth == null || canvasHeight == null || canvasWidth <= 0 || canvasHeight <= 0) {
            return unknownDash
        }
        // For example, 800 by 480 gives label "Carbit generic 800x480" and knownCanvas 800×480.
        // Frame rate, bit rate and touch stay as set in unknownDash.
        return unknownDash.copy(
            label = "Carbit generic ${canvasWidth}x${canvasHeight}",
            codedFrame = DashGeometry.codedFrameFor(canvasWidth, canvasHeight),
            density = DashGeometry.densityFor(canvasWidth, canvasHeight),
            knownCanvas = PixelSize(canvasWidth, canvasHeight),
        )
    }

    /** Full list of descriptions (includes [unknownDash]). */
    val descriptions: List<DashDescription> = families.map { it.description } + unknownDash

    /** One [CatalogueEntry] per description. */
    val catalogue: List<CatalogueEntry> = descriptions.map { d ->
        CatalogueEntry(
            id = d.id,
            brand = d.brand,
            protocol = d.protocol,
            trustLevel = d.trustLevel,
            presentation = d.presentation,
        )
    }

    /**
     * A null id or one with no match gives null.
     */
    fun familyById(id: String?): DashFamily? =
        id?.let { key -> families.firstOrNull { it.id == key } }

    fun isUnknownDashId(id: String?): Boolean = id == UNKNOWN_DASH_ID
}
