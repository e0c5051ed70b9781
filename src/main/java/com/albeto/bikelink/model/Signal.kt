package com.albeto.bikelink.model

import com.albeto.bikelink.control.DashInfo

/**
 * One confirming condition over the car's raw `DashInfo`. A condition whose field isn't present returns
 * null and abstains.
 */
data class Signal(
    val field: DashField,
    val match: Match,
    /** One or more values; [Match.NOT_EQUALS] and [Match.NOT_STARTS_WITH] read as "matches none". */
    val values: List<String>,
    val role: SignalRole,
) {
    /** Tri-state: null when [field] has no value (abstain), otherwise whether it matches. */
    fun test(info: DashInfo): Boolean? {
        // A missing field returns null before any match runs, so even NOT_EQUALS never passes on
        // absence.
        val v = fieldText(info) ?: return null
        return when (match) {
            Match.EQUALS -> values.any { v == it }
            // With empty values the negated matches return true and the others return false.
            Match.NOT_EQUALS -> values.none { v == it }
            Match.STARTS_WITH -> values.any { v.startsWith(it) }
            Match.NOT_STARTS_WITH -> values.none { v.startsWith(it) }
            Match.CONTAINS -> values.any { v.contains(it) }
        }
    }

    private fun fieldText(info: DashInfo): String? = when (field) {
        DashField.HU_NAME -> info.huName
        DashField.HUID -> info.huid
        DashField.CHANNEL -> info.channel
        DashField.SDK_VERSION -> info.sdkVersion
        DashField.PACKAGE_NAME -> info.packageName
        DashField.VERSION_NAME -> info.versionName
        // Non-string fields compare by their toString text, so values must use that exact
        // spelling.
        DashField.FLAVOR -> info.flavor?.toString()
        DashField.SOCK_SERVER_AUTH -> info.enableSockServerAuth?.toString()
        DashField.LANDSCAPE_ADAPTIVE -> info.supportLandscapeAdaptive?.toString()
        DashField.SCREEN_TOUCH -> info.supportScreenTouch?.toString()
    }
}
