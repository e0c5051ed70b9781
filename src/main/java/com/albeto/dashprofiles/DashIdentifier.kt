/*
 * Sorts a dash report into a dash family by running a fixed chain of checks and returning the
 * first that matches, together with the step that decided it. Every value is read as text, a whole
 * number or a flag, so an absent or mistyped value reads as empty, null or false and fails the
 * checks that need it. Channel, hardware id, head unit name and scanner SDK are checked first. A
 * later gate then needs a generation marker; without one, the result is the 675 family or no
 * family at all.
 */
package com.albeto.dashprofiles

/**
 * Maps a dash report to a dash family, together with the step of the
 * decision chain that decided it.
 */
internal object DashIdentifier {
    private const val PACKAGE_MOTOPLAY = "com.cfmoto.cfdashmotoplay"

    fun identify(report: DashReport): Identification {
        // The upper-case id wins. The lower-case one is read only when the first gives empty text,
        // so either key may carry the id.
        val hudUid = report.huid.asText().ifEmpty { report.huidLowerCase.asText() }
        val huName = report.huName.asText()
        val channel = report.channel.asText().trim()
        val sdk = report.sdkVersion.asText()
        val packageName = report.packageName.asText()
        val versionName = report.versionName.asText()
        val flavorValue = report.flavor.asWholeNumber()
        val suspectedFlavor = report.supportLandscapeAdaptive.asFlag()

        // Channels that decide the family on their own.
        when (channel) {
            "66660742" -> return decide(DashFamily.CFMOTO_CFDL16_WIDE, DecidingStep.STEP_1)
            "66660736" -> return decide(DashFamily.CFMOTO_CLC450, DecidingStep.STEP_2)
        }
        if (channel == "21333" || channel == "21322") {
            return decide(DashFamily.MORINI_ALLTRHIKE, DecidingStep.STEP_3)
        }

        val hudUidStartsWithCarb = hudUid.startsWith("CARB", ignoreCase = true)
        // A flavor that is absent or not a whole number gives null, which never equals 51.
        if (hudUidStartsWithCarb || flavorValue == 51L) {
            return decide(DashFamily.MORINI_ALLTRHIKE, DecidingStep.STEP_4)
        }
        if (huName.contains("48FB4C", ignoreCase = true)) {
            return decide(DashFamily.CFMOTO_CLC450, DecidingStep.STEP_5)
        }
        if (hudUid.startsWith("CRCP")) {
            return decide(DashFamily.CFMOTO_800NK, DecidingStep.STEP_6)
        }

        val hasCfdl16HudName = huName.startsWith("CFDL16")
        val hasGenericHudChannel = channel == "37416"
        val hasScannerSdk = sdk.startsWith("0.9.23") && packageName == "linux_no_package"
        // A scanner SDK decides 800NK unless the CFDL16 name and channel 37416 are both present;
        // with both, the report goes on to the later checks.
        if (hasScannerSdk && (!hasCfdl16HudName || !hasGenericHudChannel)) {
            return decide(DashFamily.CFMOTO_800NK, DecidingStep.STEP_7)
        }

        val packageSuggestsCfmoto = packageName == "com.cfmoto.easyconnect" || packageName == PACKAGE_MOTOPLAY
        val hasCfmotoOrCfdashName = packageName.contains("cfmoto", ignoreCase = true) ||
                packageName.contains("cfdash", ignoreCase = true)
        // Any non-empty SDK not starting with "0." counts: "1.2" does, "0.9.29" does not.
        val dottedSdk = sdk.isNotEmpty() && !sdk.startsWith("0.")

        // Without any of these markers the dash is either a 675 or unknown.
        val hasGenerationMarker =
            (hasCfmotoOrCfdashName && (dottedSdk || suspectedFlavor)) ||
                    versionName.startsWith("CFDL26") ||
                    packageSuggestsCfmoto ||
                    hudUid.startsWith("6KWV") ||
                    hudUid.startsWith("6WWV")
        if (!hasGenerationMarker) {
            val is675 = hasCfdl16HudName || sdk.startsWith("0.9.29") ||
                    hasGenericHudChannel
            return if (is675) {
                decide(DashFamily.CFMOTO_675SR_R, DecidingStep.STEP_9)
            } else {
                // No family matched, and the step alone records why.
                Identification(null, DecidingStep.STEP_10)
            }
        }

        // Order matters: the landscape flag outranks the hardware ids, so a 6KWV id with the flag
        // set still gives 800MT.
        return when {
            suspectedFlavor -> decide(DashFamily.CFMOTO_800MT, DecidingStep.STEP_8A)
            hudUid.startsWith("6WWV") -> decide(DashFamily.CFMOTO_800MT, DecidingStep.STEP_8B)
            hudUid.startsWith("6KWV") ->
                decide(DashFamily.CFMOTO_800NK_ADVANCED, DecidingStep.STEP_8C)
            packageName == PACKAGE_MOTOPLAY ->
                decide(DashFamily.CFMOTO_1000MTX, DecidingStep.STEP_8D)
            else -> decide(DashFamily.CFMOTO_800NK_ADVANCED, DecidingStep.STEP_8E)
        }
    }

    private fun decide(family: DashFamily, step: DecidingStep) =
        Identification(family, step)
}
