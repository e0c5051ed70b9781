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

private fun noMargins() = ScreenMargins(0, 0, 0, 0)

/**
 * Every CFMoto description shares these values: 30 fps, 2,500,000 bit rate, required audio,
 * hardware buttons, and the button windows above. Unless the caller passes them, margins are zero,
 * touch is off and coverage is empty.
 */
private fun cfmoto(
    id: String,
    model: String,
    trust: TrustLevel,
    coded: PixelSize,
    dpi: Int,
    known: PixelSize?,
    margins: ScreenMargins = noMargins(),
    touch: Boolean = false,
    coverage: List<String> = emptyList(),
) = DashDescription(
    id = id, model = model, brand = CFMOTO_BRAND,
    protocol = PROTOCOL_CARBIT, trustLevel = trust,
    codedFrame = coded, density = dpi, knownCanvas = known,
    bridgeFrameRate = 30,
    bridgeVideoBitRate = 2_500_000,
    bridgeAudioSampleRate = 1, bridgeAudioRequired = true,
    aspectMargins = margins,
    touchEnabled = touch,
    bridgeTouchPanel = "CFMOTO", bridgeTouchPad = "CFMOTO",
    officialPackages = listOf("com.cfmoto.cfmotointernational"),
    vendor = CFMOTO_BRAND,
    buttonDecisionWindowMs = BUTTON_DECISION_WINDOW_MS,
    buttonEchoWindowMs = BUTTON_ECHO_WINDOW_MS,
    hardwareButtons = true,
    presentation = Presentation(
        brand = CFMOTO_BRAND, coverage = coverage,
        strings = mapOf("ssidExample" to "CFMOTO-…", "officialApp" to CFMOTO_BRAND,
                        "projectionTab" to "Projeção"),
    ),
)
