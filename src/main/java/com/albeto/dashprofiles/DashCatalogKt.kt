@file:JvmName("DashCatalogKt")

package com.albeto.dashprofiles

/**
 * Holds the same value as DashCatalog.PROTOCOL. Both must stay equal for protocol to match across
 * descriptions.
 */
private const val PROTOCOL_CARBIT = "carbit"

private const val CFMOTO_BRAND = "CFMoto"

private const val MORINI_BRAND = "Moto Morini"

private const val BUTTON_DECISION_WINDOW_MS = 450

private const val BUTTON_ECHO_WINDOW_MS = 100

internal fun noMargins() = ScreenMargins(0, 0, 0, 0)

/**
 * Every CFMoto description shares these values: 30 fps, 2,500,000 bit rate, a key frame every
 * second, "CFMOTO" network and Bluetooth name prefixes, the official CFMoto app, arrows that act
 * on a press, and the button windows above. Unless the caller passes them, margins are zero,
 * baseline is not forced, touch is off and the sibling list is empty.
 */
internal fun cfmoto(
    id: String,
    label: String,
    trustLevel: TrustLevel,
    canvas: PixelSize,
    density: Int,
    knownCanvas: PixelSize?,
    siblings: List<String> = emptyList(),
    defaultMargins: ScreenMargins = noMargins(),
    forcedBaseline: Boolean = false,
) = DashDescription(
    id = id, label = label, brand = CFMOTO_BRAND,
    protocol = PROTOCOL_CARBIT, trustLevel = trustLevel,
    codedFrame = canvas, density = density, knownCanvas = knownCanvas,
    frameRate = 30,
    bitRate = 2_500_000,
    // No source here for the key-frame interval: bikelink/model/DashCatalog.kt gives these same
    // CFMoto dashes 1 s (its STANDARD tuning), so that value is taken.
    keyFrameIntervalSeconds = 1,
    forcedBaseline = forcedBaseline,
    defaultScreenMargins = defaultMargins,
    touchScreen = false,
    // The dash hotspot is named "CFMOTO-…" (see the ssidExample text below).
    networkNamePrefix = "CFMOTO", bluetoothNamePrefix = "CFMOTO",
    officialAppPackages = listOf("com.cfmoto.cfmotointernational"),
    officialAppName = CFMOTO_BRAND,
    buttonDecisionWindowMs = BUTTON_DECISION_WINDOW_MS,
    buttonEchoWindowMs = BUTTON_ECHO_WINDOW_MS,
    arrowsOnlyWhileHeld = false,
    presentation = Presentation(
        brandName = CFMOTO_BRAND, models = siblings,
        texts = mapOf("ssidExample" to "CFMOTO-…", "officialApp" to CFMOTO_BRAND,
                      "projectionTab" to "Projeção"),
    ),
)
