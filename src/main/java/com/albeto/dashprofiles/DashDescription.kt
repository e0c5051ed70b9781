package com.albeto.dashprofiles

/** Shared data describing one supported dash hardware variant. */
data class DashDescription(
    /** Stable profile id used for explicit selection. */
    val id: String,
    val label: String,
    val brand: String,
    /** Projection protocol name, e.g. carbit. */
    val protocol: String,
    val trustLevel: TrustLevel,

    /** Coded frame sent to the dash. */
    val codedFrame: PixelSize,
    val density: Int,
    /** Visible canvas, or null when none is known. */
    val knownCanvas: PixelSize?,

    val frameRate: Int,
    val bitRate: Int,
    val keyFrameIntervalSeconds: Int,
    val forcedBaseline: Boolean,

    val defaultScreenMargins: ScreenMargins,
    val touchScreen: Boolean,

    /** Network/Bluetooth name prefixes matched case-insensitively. */
    val networkNamePrefix: String,
    val bluetoothNamePrefix: String,
    val officialAppPackages: List<String>,
    val officialAppName: String,

    val buttonDecisionWindowMs: Int,
    val buttonEchoWindowMs: Int,
    val arrowsOnlyWhileHeld: Boolean,

    val presentation: Presentation,
) {
    /** Projection frame built from the coded frame dimensions and density. */
    val frame: ProjectionFrame
        get() = ProjectionFrame(codedFrame.width, codedFrame.height, density)

    /**
     * A null or empty name never matches, so a device that reports no name cannot select a
     * profile.
     */
    fun matchesNetworkName(name: String?): Boolean = startsWithPrefix(name, networkNamePrefix)
    fun matchesBluetoothName(name: String?): Boolean = startsWithPrefix(name, bluetoothNamePrefix)

    /**
     * Case is ignored, so with prefix "ML" a name like "mln_1" matches. Network and Bluetooth
     * names follow the same rule.
     */
    private fun startsWithPrefix(name: String?, prefix: String): Boolean =
        !name.isNullOrEmpty() && name.startsWith(prefix, ignoreCase = true)
}
