/*
 * Compares the running Android Auto geometry with the learned one and chooses what to do about it.
 * decide calls differences first, and an empty list yields MATCHES. Otherwise the restart is
 * skipped if one already happened this session, or if correctedSignature equals the learned
 * signature. RESTART is returned only when neither holds.
 */
package br.com.albeto.projection.profile

object GeometryRestartPolicy {

    const val DPI_TOLERANCE: Int = 5
    const val MARGIN_TOLERANCE_PX: Int = 4

    fun differences(running: AaGeometry, learned: AaGeometry): List<String> {
        val differences = mutableListOf<String>()
        // Each entry reads "field running → learned", with null profile ids printed as "-".
        if (running.profileId != learned.profileId) {
            differences += "profile ${running.profileId ?: "-"} → ${learned.profileId ?: "-"}"
        }
        if (running.frameW != learned.frameW || running.frameH != learned.frameH) {
            differences += "frame ${running.frameW}x${running.frameH} → ${learned.frameW}x${learned.frameH}"
        }
        // The dpi check is inclusive: 160 against 165 counts as a difference, while 160 against
        // 164 does not.
        if (kotlin.math.abs(running.dpi - learned.dpi) >= DPI_TOLERANCE) {
            differences += "dpi ${running.dpi} → ${learned.dpi}"
        }
        // The margin check uses a strict >, so a 4 px gap on either axis passes and 5 px does not.
        if (
            kotlin.math.abs(running.marginW - learned.marginW) > MARGIN_TOLERANCE_PX ||
            kotlin.math.abs(running.marginH - learned.marginH) > MARGIN_TOLERANCE_PX
        ) {
            differences += "margins ${running.marginW}x${running.marginH} → ${learned.marginW}x${learned.marginH}"
        }
        return differences
    }

    fun decide(
        dashW: Int,
        dashH: Int,
        running: AaGeometry,
        learned: AaGeometry,
        restartedThisSession: Boolean,
        correctedSignature: String?,
    ): GeometryRestartDecision {
        val differences = differences(running, learned)
        if (differences.isEmpty()) {
            return GeometryRestartDecision(GeometryRestartAction.MATCHES, differences, "[AA] dash geometry matches the session")
        }
        val reason = "[AA] dash geometry learned (${dashW}x$dashH, profile ${learned.profileId ?: "-"}) " +
            "differs from the session (${differences.joinToString("; ")})"
        // The session check runs before the signature check, so a second restart within one
        // session is skipped even when the signature is new.
        if (restartedThisSession) {
            return GeometryRestartDecision(
                GeometryRestartAction.SKIP_SESSION_ALREADY_RESTARTED,
                differences,
                "$reason — Android Auto was already restarted once in this session, keeping it",
            )
        }
        // A null correctedSignature skips only when the learned signature is also null.
        if (correctedSignature == learned.signature) {
            return GeometryRestartDecision(
                GeometryRestartAction.SKIP_DASH_ALREADY_CORRECTED,
                differences,
                "$reason — Android Auto was already restarted once for this dash, keeping the session",
            )
        }
        return GeometryRestartDecision(GeometryRestartAction.RESTART, differences, "$reason — restarting Android Auto once to apply it")
    }
}
