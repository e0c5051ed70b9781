package br.com.albeto.projection.dash

import android.content.Context
import com.albeto.bikestore.DashMemory
import com.albeto.dashprofiles.DashReport
import com.albeto.dashprofiles.PixelSize

/**
 * Dash selection that starts each session from the dash remembered in the store and passes
 * identification and measurements on to [ActiveDash].
 */
object StoredDashSelection : DashSelection {
    override fun restoreRemembered(context: Context, log: (String) -> Unit) {
        return restoreFrom(DashStore.get(context).dashMemory(), log)
    }

    /**
     * Starts the session from the profile id and canvas size in [memory], with renamed ids mapped
     * to their current ones.
     */
    internal fun restoreFrom(memory: DashMemory, log: (String) -> Unit) {
        // A missing profile id or canvas size is passed on as null.
        val built = ActiveDash.sessionStarting(
            rememberedId = StoredDashIds.current(memory.profileId()),
            rememberedCanvas = memory.canvasSize()?.let { PixelSize(it.width, it.height) },
        )
        for (line in built.messages) log(line)
    }

    override fun identified(report: DashReport, sessionDpi: Int?, log: (String) -> Unit): SessionDashSpec {
        val built = ActiveDash.identified(report, sessionDpi = sessionDpi)
        // The step is reported only when the identification is recognised.
        val recognised = built.identification.takeIf { it.isRecognised }
        val suffix = recognised?.let { " (step ${it.step.label})" } ?: ""
        // The step suffix goes on the last message only. With no messages, nothing is logged.
        for ((index, line) in built.messages.withIndex()) {
            log(if (index == built.messages.lastIndex) line + suffix else line)
        }
        // The spec comes from the selection ActiveDash built, not from the report itself.
        return SessionDashSpec.of(built.selection)
    }

    override fun measured(width: Int, height: Int, sessionDpi: Int?, log: (String) -> Unit) {
        val built = ActiveDash.measured(width, height, sessionDpi = sessionDpi)
        for (line in built.messages) log(line)
    }

    override fun clearFramePin() = ActiveDash.clearFramePin()
}
