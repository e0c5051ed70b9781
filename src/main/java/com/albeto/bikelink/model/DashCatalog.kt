package com.albeto.bikelink.model

import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.video.VideoProfile

/**
 * Built-in dash knowledge: the known dash models, the signals that identify them
 * and the QR model ids that map to them.
 */
object DashCatalog {

    /**
     * Id of the UNKNOWN fallback; no model in KNOWN uses it.
     */
    const val UNKNOWN_ID = "unknown"

    /** Common baseline tuning shared by most known dashes. */
    private val STANDARD = VideoTuning(
        frameRate = 30,
        bitrateBps = 2_500_000,
        keyFrameIntervalSeconds = 1,
        profile = VideoProfile.BASELINE_3_1
    )

    // CFDL16 / 675SR-R reference model; 800×386 landscape.
    val REFERENCE = DashModel(
        id = "cfdl16-675srr",
        displayName = "CFDL16, 675SR-R (reference)",
        hasObservedCapture = true,
        canvas = CanvasSize(800, 386),
        touch = TouchSupport.NONE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0,
        tuning = STANDARD,
        signals = listOf(
            signal(DashField.CHANNEL, Match.EQUALS, SignalRole.KEY, "37416"),
            signal(DashField.HU_NAME, Match.STARTS_WITH, SignalRole.MARK, "CFDL16"),
            signal(DashField.PACKAGE_NAME, Match.EQUALS, SignalRole.CHECK, "linux_no_package"),
            signal(DashField.SOCK_SERVER_AUTH, Match.EQUALS, SignalRole.CHECK, "false"),
            signal(DashField.SCREEN_TOUCH, Match.EQUALS, SignalRole.CHECK, "false"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "0.9.29."),
            signal(DashField.VERSION_NAME, Match.EQUALS, SignalRole.HINT, "1.0.0"),
        ),
        qrModelIds = setOf("37416"),
    )

    // 800NK (older): no canvas override; requests extra features 0x80.
    val NK800_OLDER = DashModel(
        id = "800nk-older",
        displayName = "800NK (older)",
        hasObservedCapture = false,
        canvas = null,
        touch = TouchSupport.NONE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0x80,
        tuning = STANDARD,
        signals = listOf(
            signal(DashField.HUID, Match.STARTS_WITH, SignalRole.KEY, "CRCP"),
            signal(DashField.PACKAGE_NAME, Match.EQUALS, SignalRole.CHECK, "linux_no_package"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "0.9.23."),
        ),
        qrModelIds = setOf("66660703", "66660721", "66660732"),
    )

    // 800NK Advanced (CFDL26): 720×712 canvas, video feature 22.
    val NK800_ADVANCED = DashModel(
        id = "cfdl26-800nk-advanced",
        displayName = "CFDL26, 800NK Advanced",
        hasObservedCapture = false,
        canvas = CanvasSize(720, 712),
        touch = TouchSupport.AVAILABLE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0x80,
        tuning = STANDARD,
        videoFeatures = 22,
        signals = listOf(
            signal(DashField.HUID, Match.STARTS_WITH, SignalRole.KEY, "6KWV"),
            signal(DashField.PACKAGE_NAME, Match.EQUALS, SignalRole.CHECK, "com.cfmoto.easyconnect"),
            signal(DashField.VERSION_NAME, Match.STARTS_WITH, SignalRole.CHECK, "CFDL26"),
            signal(DashField.SOCK_SERVER_AUTH, Match.EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.LANDSCAPE_ADAPTIVE, Match.NOT_EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "1."),
        ),
        qrModelIds = setOf("37426"),
    )

    // 800MT: a landscape CFDL26 dash with a 1280×576 canvas and touch.
    val MT800_LANDSCAPE = DashModel(
        id = "cfdl26-800mt",
        displayName = "CFDL26 landscape (800MT)",
        hasObservedCapture = false,
        canvas = CanvasSize(1280, 576),
        touch = TouchSupport.AVAILABLE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0x80,
        tuning = STANDARD,
        signals = listOf(
            signal(DashField.HUID, Match.STARTS_WITH, SignalRole.KEY, "6WWV"),
            signal(DashField.PACKAGE_NAME, Match.EQUALS, SignalRole.CHECK, "com.cfmoto.easyconnect"),
            signal(DashField.VERSION_NAME, Match.STARTS_WITH, SignalRole.CHECK, "CFDL26"),
            signal(DashField.SOCK_SERVER_AUTH, Match.EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.LANDSCAPE_ADAPTIVE, Match.EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "1."),
        ),
        qrModelIds = setOf("37426"),
    )

    // 1000 MT-X: a tall CFDL26 panel on Wi-Fi Direct with an 800×951 canvas; touch locked.
    val MTX1000_PORTRAIT = DashModel(
        id = "cfdl26-1000mtx",
        displayName = "CFDL26 portrait (1000 MT-X)",
        hasObservedCapture = false,
        canvas = CanvasSize(800, 951),
        touch = TouchSupport.LOCKED,
        wifiMode = WifiMode.WIFI_DIRECT,
        extraFeatures = 0x80,
        tuning = STANDARD,
        signals = listOf(
            signal(
                DashField.PACKAGE_NAME,
                Match.EQUALS,
                SignalRole.KEY,
                "com.cfmoto.cfdashmotoplay",
            ),
            signal(DashField.VERSION_NAME, Match.STARTS_WITH, SignalRole.CHECK, "CFDL26"),
            signal(DashField.SOCK_SERVER_AUTH, Match.EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.HUID, Match.NOT_STARTS_WITH, SignalRole.CHECK, "CARB"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "1.1."),
        ),
        qrModelIds = setOf("37426"),
    )

    // Landscape CFDL16 (450SR style): 800×400 on Wi-Fi Direct, touch reported off,
    // landscape-adaptive on.
    val CFDL16_LANDSCAPE = DashModel(
        id = "cfdl16-landscape",
        displayName = "CFDL16 landscape (450SR style)",
        hasObservedCapture = false,
        canvas = CanvasSize(800, 400),
        touch = TouchSupport.NONE,
        wifiMode = WifiMode.WIFI_DIRECT,
        extraFeatures = 0x80,
        tuning = STANDARD,
        signals = listOf(
            signal(DashField.CHANNEL, Match.EQUALS, SignalRole.KEY, "66660742"),
            signal(DashField.LANDSCAPE_ADAPTIVE, Match.EQUALS, SignalRole.CHECK, "true"),
            signal(DashField.SCREEN_TOUCH, Match.EQUALS, SignalRole.CHECK, "false"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "0.9."),
        ),
        qrModelIds = setOf("66660742"),
    )

    // CL-C450: 544×512 canvas, no touch, no extra features.
    val CLC450 = DashModel(
        id = "cl-c450",
        displayName = "CL-C450",
        hasObservedCapture = false,
        canvas = CanvasSize(544, 512),
        touch = TouchSupport.NONE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0,
        tuning = STANDARD,
        signals = listOf(
            signal(DashField.CHANNEL, Match.EQUALS, SignalRole.KEY, "66660736"),
            signal(DashField.HU_NAME, Match.CONTAINS, SignalRole.MARK, "48FB4C"),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "0.9.23."),
        ),
        qrModelIds = setOf("66660736", "CLC450"),
    )

    // Moto Morini: 1024×464 canvas with its own lower frame-rate tuning.
    val MORINI = DashModel(
        id = "morini",
        displayName = "Moto Morini (Alltrhike)",
        hasObservedCapture = false,
        canvas = CanvasSize(1024, 464),
        touch = TouchSupport.NONE,
        wifiMode = WifiMode.ACCESS_POINT,
        extraFeatures = 0x80,
        tuning = VideoTuning(
            frameRate = 10,
            bitrateBps = 2_000_000,
            keyFrameIntervalSeconds = 2,
            profile = VideoProfile.ENCODER_DEFAULT,
        ),
        signals = listOf(
            signal(DashField.CHANNEL, Match.EQUALS, SignalRole.KEY, "21333", "21322"),
            signal(DashField.HUID, Match.STARTS_WITH, SignalRole.MARK, "CARB"),
            signal(DashField.PACKAGE_NAME, Match.EQUALS, SignalRole.CHECK, ""),
            signal(DashField.SDK_VERSION, Match.STARTS_WITH, SignalRole.HINT, "1.0.13."),
            signal(DashField.FLAVOR, Match.EQUALS, SignalRole.HINT, "51"),
        ),
        qrModelIds = setOf("21333", "21322", "00297"),
    )

    /**
     * Values are passed as a list; MORINI gives two accepted channel values in one signal.
     */
    private fun signal(
        field: DashField,
        match: Match,
        role: SignalRole,
        vararg values: String,
    ) = Signal(field, match, values.toList(), role)

    /**
     * This is the default list for both lookups; candidatesForQr keeps this order among candidates
     * left after filtering. UNKNOWN is not included, so it is only ever returned as a fallback.
     */
    val KNOWN = listOf(
        REFERENCE,
        NK800_OLDER,
        NK800_ADVANCED,
        MT800_LANDSCAPE,
        MTX1000_PORTRAIT,
        CFDL16_LANDSCAPE,
        CLC450,
        MORINI,
    )

    /** Profile when nothing is recognized: no canvas, no Wi-Fi mode, no signals and a 24 fps tuning. */
    val UNKNOWN = DashModel(
        id = UNKNOWN_ID,
        displayName = "unknown dash",
        hasObservedCapture = false,
        canvas = null,
        touch = TouchSupport.NONE,
        wifiMode = null,
        extraFeatures = 0,
        tuning = VideoTuning(
            frameRate = 24,
            bitrateBps = 2_000_000,
            keyFrameIntervalSeconds = 1,
            profile = VideoProfile.BASELINE_3_1,
        ),
    )

    /**
     * Match the observed head info against [models], returning the model with the most
     * strong and then the most total matching signals. Not-applicable signals (observed field
     * absent) abstain; a failed excluding signal drops the model; a tie or no strong match
     * returns [UNKNOWN].
     */
    fun identify(info: DashInfo, models: List<DashModel> = KNOWN): DashModel {
        // "Strong" = matched a signal whose role is strong, not just a hint.
        data class Score(val model: DashModel, val strong: Int, val total: Int)

        // Returning null here removes the model from ranking altogether.
        val scores = models.mapNotNull { m ->
            var strong = 0
            var total = 0
            for (s in m.signals) {
                when (s.test(info)) {
                    // Every match raises total, but only strong roles raise strong, so hints can
                    // only break ties between equal strong counts.
                    true -> { total++; if (s.role.strong) strong++ }
                    // One failed excluding signal drops the model even if its other signals
                    // matched strongly; a failed non-excluding signal costs nothing.
                    false -> if (s.role.excludes) return@mapNotNull null
                    // A null result means the field was absent from the observed info: it neither
                    // scores nor excludes.
                    null -> {}
                }
            }
            /**
             * Hint matches alone therefore never identify a model.
             */
            if (strong == 0) null else Score(m, strong, total)   // a claim needs at least one identifying signal
        }.sortedWith(compareByDescending<Score> { it.strong }.thenByDescending { it.total })
        // An empty ranking, including an empty models list, yields UNKNOWN.
        val best = scores.firstOrNull() ?: return UNKNOWN
        val runnerUp = scores.getOrNull(1)
        // Only the top two need comparing because the list is sorted. For example, (2 strong, 4
        // total) against (2, 3) picks the first, but (2, 4) against (2, 4) gives UNKNOWN.
        return if (runnerUp != null && runnerUp.strong == best.strong &&
            runnerUp.total == best.total)
            UNKNOWN   // tie: never guess
        else best.model
    }

    /**
     * Narrow a dash QR model id to the known profiles it may belong to. With several
     * candidates, those matching the Wi-Fi mode implied by [wifiDirect] or a "DIRECT-" [ssid]
     * are preferred, MT800 landscape first; if none match, all candidates are returned.
     */
    fun candidatesForQr(
        modelId: String?,
        wifiDirect: Boolean,
        ssid: String?,
        models: List<DashModel> = KNOWN,
    ): List<DashModel> {
        // A null or empty id returns no candidates rather than matching every model.
        if (modelId.isNullOrEmpty()) return emptyList()
        // Ids must match exactly; one model can own several, such as CLC450 with "66660736" and
        // "CLC450".
        val candidates = models.filter { modelId in it.qrModelIds }
        // Zero or one candidate is returned without any Wi-Fi check, so a lone candidate with the
        // other mode still comes back.
        if (candidates.size <= 1) return candidates
        val expected = when {
            // The prefix test is case-sensitive; a null ssid counts as not matching, so the access
            // point mode is expected.
            wifiDirect || ssid?.startsWith("DIRECT-") == true -> WifiMode.WIFI_DIRECT
            else -> WifiMode.ACCESS_POINT
        }
        // Wrong-mode candidates are filtered out, then MT800_LANDSCAPE is moved to the front. The
        // sort is stable, so the rest keep their list order. If none match the mode, the
        // unfiltered candidates are returned. For "37426", an access point gives [MT800_LANDSCAPE,
        // NK800_ADVANCED], and Wi-Fi Direct gives [MTX1000_PORTRAIT].
        return candidates
            .filter { it.wifiMode == expected }
            .sortedByDescending { it === MT800_LANDSCAPE }
            .ifEmpty { candidates }
    }
}
