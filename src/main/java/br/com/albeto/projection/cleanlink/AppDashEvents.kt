package br.com.albeto.projection.cleanlink

import android.content.Context
import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.dash.BikeIdentity
import br.com.albeto.projection.dash.ConnectorListener
import br.com.albeto.projection.dash.DashStore
import br.com.albeto.projection.session.ProjectionSessionContext
import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.media.TouchAction
import com.albeto.bikelink.media.TouchEvent
import com.albeto.bikelink.video.StreamParameters
import com.albeto.bikestore.BikeStore
import com.albeto.bikestore.CanvasRecordResult

/**
 * [DashEvents] bridged into the app: the link hands over the facts and [BikeIdentity]/[DashStore]
 * turn them into memory and display.
 *
 * Where a connector listener fails it is absorbed here and logged, not passed back to the link.
 *
 * The dash store is injected but reads the application's global singleton by default.
 */
internal class AppDashEvents(
    private val context: Context,
    private val log: (String) -> Unit,
    private val session: ProjectionSessionContext,
    private val listener: ConnectorListener,
    /**
     * Whether the encoder follows the link and not the app. When it doesn't, a mismatch between the app
     * profile and the parameters the link announced is logged.
     */
    private val encoderFollowsLink: Boolean = false,
    private val store: () -> BikeStore = { DashStore.get(context) },
) : DashEvents {

    /** The dash identity the link reported, stored again with the serial. */
    @Volatile private var huName: String? = null
    // Both stay null until identified runs; serial and canvas resend whatever is held.
    @Volatile private var huid: String? = null

    override fun identified(info: DashInfo, modelId: String) {
        // Stored first, so a later serial or canvas report carries this identity.
        huid = info.huid
        huName = info.huName

        val spec = session.dashes.identified(info.toDashReport(), session.config.dpiOverride) { log("[LINK] $it") }
        log("[LINK] dash profile: ${spec.label} (library model $modelId)")

        BikeIdentity.seen(context, info.huid, null, info.huName, null, null, null)

        // A listener failure is only logged; identified still returns normally to the link.
        try {
            listener.identified(spec.description)
        } catch (e: Exception) {
            log("[LINK] connector listener failed: $e")
        }
    }

    override fun serial(serial: String) {
        // A serial arriving before identified is stored with a null huid and huName.
        BikeIdentity.seen(context, huid, serial, huName, null, null, null)
    }

    override fun canvas(parameters: StreamParameters) {
        val width = parameters.canvasWidth
        val height = parameters.canvasHeight
        val memory = store().dashMemory()
        // Logged only when the remembered canvas size actually changed.
        if (memory.recordCanvasSize(width, height) == CanvasRecordResult.CHANGED) {
            log("[panel] new dash canvas ${width}x$height remembered: the next connection starts Android Auto for it")
        }

        session.dashes.measured(width, height, session.config.dpiOverride) { log("[LINK] $it") }
        val profile = ActiveDash.spec.description
        memory.recordProfileId(profile.id)
        BikeIdentity.seen(context, huid, null, null, width, height, null)

        // Example: app profile 30 fps / 4 000 000 bps against a link announcing 60 fps gives a log
        // line showing 4000 kbps against what the link announced.
        if (!encoderFollowsLink && (profile.frameRate != parameters.frameRate || profile.bitRate != parameters.bitrateBps)) {
            log(
                "[LINK] encoder uses the app profile (${profile.frameRate} fps, ${profile.bitRate / 1000} kbps), " +
                    "the link announced ${parameters.frameRate} fps, ${parameters.bitrateBps / 1000} kbps",
            )
        }

        // The callback is optional; a failure in it is logged and the listener is still told.
        try {
            session.link.onDashCanvas?.invoke(width, height)
        } catch (e: Exception) {
            log("[LINK] dash geometry check failed: $e")
        }

        try {
            // The video request uses the stream size, not the canvas size recorded above.
            listener.videoRequest(parameters.width, parameters.height)
        } catch (e: Exception) {
            log("[LINK] connector listener failed: $e")
        }
    }

    override fun touch(event: TouchEvent) {
        // Exhaustive without else: a new TouchAction value fails to compile until mapped here.
        val action = when (event.action) {
            TouchAction.DOWN -> ACTION_DOWN
            TouchAction.UP -> ACTION_UP
            TouchAction.MOVE -> ACTION_MOVE
        }
        // Pointer ids are clamped to the range the connector accepts.
        val pointerId = event.pointerId.coerceIn(0, MAX_POINTER)

        // Example: pointer id 3 is passed as 1, and -1 as 0.
        try {
            listener.input(action, pointerId, event.x, event.y)
        } catch (e: Exception) {
            log("[LINK] connector listener failed: $e")
        }
        // Runs even when the listener threw; not guarded, so a sink exception reaches the link.
        session.link.sinks?.touch?.invoke(action, pointerId, event.x, event.y)
    }

    override fun dropped(reason: String) {
        try {
            listener.dropped(reason)
        } catch (e: Exception) {
            log("[LINK] connector listener failed: $e")
        }
    }

    private fun notify(call: () -> Unit) {
        try {
            call()
        } catch (e: Exception) {
            log("[LINK] connector listener failed: $e")
        }
    }

    private companion object {
        // Action codes and highest pointer id passed to the connector listener.
        const val ACTION_DOWN = 0
        const val ACTION_UP = 1
        const val ACTION_MOVE = 2
        /**
         * Only pointer ids 0 and 1 reach the listener and the sink.
         */
        const val MAX_POINTER = 1
    }
}
