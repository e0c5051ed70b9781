/*
 * Lists each supported dash variant as an enum constant that carries its full DashDescription, so
 * callers can pick hardware by constant or by the id it exposes. Seven entries are built through
 * the cfmoto call with only per-model values given. The Moto Morini entry calls the
 * DashDescription constructor directly and spells out every field.
 */
package com.albeto.dashprofiles

/** Supported top-level dash support families. */
enum class DashFamily(val description: DashDescription) {
    /**
     * Only this entry passes a siblings list of other model names.
     */
    CFMOTO_675SR_R(cfmoto(
        id = "cfmoto_675sr_r",
        label = "CFMoto 675SR-R (CFDL16)",
        trustLevel = TrustLevel.VERIFIED,
        canvas = PixelSize(800, 480),
        density = 130,
        knownCanvas = null,
        siblings = listOf(
            "675SR-R", "450SR", "450NK", "800NK", "800MT", "700CL-X", "250SR"
        ),
    )),
    CFMOTO_800NK(cfmoto(
        id = "cfmoto_800nk",
        label = "CFMoto 800NK",
        trustLevel = TrustLevel.COMMUNITY,
        canvas = PixelSize(800, 480),
        density = 160,
        knownCanvas = null,
    )),
    /**
     * Portrait canvas of 720x1280 with a known canvas of 720x712. The left margin of 22 and forced
     * baseline are given here, while the other CFMoto entries omit them.
     */
    CFMOTO_800NK_ADVANCED(cfmoto(
        id = "cfmoto_800nk_advanced",
        label = "CFMoto 800NK Advanced",
        trustLevel = TrustLevel.COMMUNITY,
        canvas = PixelSize(720, 1280),
        density = 160,
        knownCanvas = PixelSize(720, 712),
        defaultMargins = ScreenMargins(left = 22, top = 0, right = 0, bottom = 0),
        forcedBaseline = true,
    )),
    /**
     * Network and Bluetooth names match on the prefix ML ignoring case, so an SSID such as MLN_…
     * or mln_1 matches, while a null or empty name never does. No official app packages are
     * listed.
     */
    MORINI_ALLTRHIKE(DashDescription(
        id = "morini_alltrhike",
        label = "Moto Morini Alltrhike",
        brand = "Moto Morini",
        protocol = "carbit",
        trustLevel = TrustLevel.EXPERIMENTAL,
        codedFrame = PixelSize(800, 480),
        density = 160,
        knownCanvas = PixelSize(1024, 464),
        frameRate = 10,
        bitRate = 2_000_000,
        keyFrameIntervalSeconds = 2,
        forcedBaseline = false,
        defaultScreenMargins = noMargins(),
        touchScreen = false,
        networkNamePrefix = "ML",
        bluetoothNamePrefix = "ML",
        officialAppPackages = emptyList(),
        officialAppName = "MotoFun",
        buttonDecisionWindowMs = 450,
        buttonEchoWindowMs = 100,
        arrowsOnlyWhileHeld = true,
        presentation = Presentation(
            brandName = "Moto Morini",
            models = listOf("Alltrhike"),
            texts = mapOf(
                "ssidExample" to "MLN_…",
                "officialApp" to "MotoFun",
            ),
        ),
    )),
    CFMOTO_CFDL16_WIDE(cfmoto(
        id = "cfmoto_cfdl16_wide",
        label = "CFMoto CFDL16 800x400 (450SR style)",
        trustLevel = TrustLevel.EXPERIMENTAL,
        canvas = PixelSize(800, 480),
        density = 160,
        knownCanvas = PixelSize(800, 400),
    )),
    CFMOTO_CLC450(cfmoto(
        id = "cfmoto_clc450",
        label = "CFMoto CL-C450",
        trustLevel = TrustLevel.EXPERIMENTAL,
        canvas = PixelSize(1280, 720),
        density = 160,
        knownCanvas = PixelSize(544, 512),
    )),
    CFMOTO_800MT(cfmoto(
        id = "cfmoto_800mt",
        label = "CFMoto 800MT",
        trustLevel = TrustLevel.COMMUNITY,
        canvas = PixelSize(800, 480),
        density = 160,
        knownCanvas = PixelSize(1280, 576),
        forcedBaseline = true,
    )),
    /**
     * Like the 800NK Advanced, this uses a portrait 720x1280 canvas, but with density 240 and a
     * known canvas of 800x951.
     */
    CFMOTO_1000MTX(cfmoto(
        id = "cfmoto_1000mtx",
        label = "CFMoto 1000 MT-X",
        trustLevel = TrustLevel.COMMUNITY,
        canvas = PixelSize(720, 1280),
        density = 240,
        knownCanvas = PixelSize(800, 951),
    )),

    /**
     * The semicolon closes the constant list and is required before the member below.
     */
    ;

    /**
     * Reads through to the description, so it always equals the id stored there.
     */
    val id: String get() = description.id
}
