/*
 * Holds the dashboard selection for the whole process. Each entry point takes the lock, asks the
 * current selection for its next state, and publishes that selection with its frame to the state
 * holder, whose listener then refreshes spec.
 */
package br.com.albeto.projection.dash

import com.albeto.bikestore.ActiveDashState
import com.albeto.bikestore.Frame
import com.albeto.dashprofiles.DashReport
import com.albeto.dashprofiles.DashSelection
import com.albeto.dashprofiles.IdentificationUpdate
import com.albeto.dashprofiles.PixelSize
import com.albeto.dashprofiles.SelectionUpdate

/**
 * Which dashboard the bike is displaying right now. Process-wide and
 * thread-safe: every mutation goes through [lock], and the published
 * state lives in [ActiveDashState].
 */
object ActiveDash {
    private val lock = Any()
    /**
     * Seeded with the initial selection and its frame, so selection and spec agree before any
     * update.
     */
    private val state = ActiveDashState(
        DashSelection.INITIAL, frameOf(DashSelection.INITIAL),
    )

    internal val selection: DashSelection get() = state.snapshot().active

    // Kept in step with the selection by the state listener below.
    @Volatile
    var spec: SessionDashSpec = SessionDashSpec.of(DashSelection.INITIAL)
        private set

    /**
     * Runs after state and spec are initialised, so the listener attaches to a built holder.
     */
    init {
        state.addListener { spec = SessionDashSpec.of(it.active) }
    }

    internal fun sessionStarting(
        rememberedId: String?,
        rememberedCanvas: PixelSize?,
    ): SelectionUpdate = synchronized(lock) {
        // Reading and swapping under one lock stops two concurrent calls from both deriving from
        // the same stale selection.
        selection.sessionStarting(rememberedId, rememberedCanvas)
            .also { swap(it.selection) }
    }

    internal fun identified(
        report: DashReport,
        sessionDpi: Int?,
    ): IdentificationUpdate = synchronized(lock) {
        selection.dashIdentified(report, sessionDpi).also { swap(it.selection) }
    }

    internal fun measured(
        width: Int,
        height: Int,
        sessionDpi: Int?,
    ): SelectionUpdate = synchronized(lock) {
        selection.canvasReported(width, height, sessionDpi)
            .also { swap(it.selection) }
    }

    internal fun clearFramePin() = synchronized(lock) {
        swap(selection.pinNoLongerApplies())
    }

    internal fun replace(selection: DashSelection) = synchronized(lock) {
        swap(selection)
    }

    private fun swap(updated: DashSelection) {
        state.change(updated, frameOf(updated))
    }

    /**
     * Copies the description's frame width, height and density into the stored frame, density
     * third.
     */
    private fun frameOf(selection: DashSelection) = Frame(
        selection.description.frame.width,
        selection.description.frame.height,
        selection.description.frame.density,
    )
}
