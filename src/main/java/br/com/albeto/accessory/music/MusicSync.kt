package br.com.albeto.accessory.music

import android.content.Context
import android.content.Intent
import br.com.albeto.accessory.LedController

/**
 * JVM bridge between the app and the [MusicSyncService]: starts, adjusts and stops the
 * music-following light effect, and exposes its current state.
 */
public object MusicSync {

    /**
     * These three actions are how the service tells a start, an update and a stop apart; the
     * service receives every request from this object through one of them.
     */
    private const val START_ACTION = "br.com.albeto.music.START"
    private const val UPDATE_ACTION = "br.com.albeto.music.UPDATE"
    private const val STOP_ACTION = "br.com.albeto.music.STOP"

    /** The default height of the audio bar, when none is chosen. */
    public const val DEFAULT_BAR_STYLE: Int = 2

    // The LED controller used by the running service. Volatile so the service reads it from any thread.
    @Volatile
    private var led: LedController? = null

    // Where the UI reads the current tuning/status. Volatile so a runtime update or the service's
    // publish is visible across threads.
    @Volatile
    private var current: MusicSyncState =
        MusicSyncState(false, MusicMode.PULSE, 50, DEFAULT_BAR_STYLE, EffectFollow.BRIGHTNESS, emptyList(), false, null)

    /**
     * Called from publish on whichever thread publishes, so a listener that touches the UI must
     * hop to the main thread itself.
     */
    @Volatile
    @JvmStatic
    public var listener: ((MusicSyncState) -> Unit)? = null

    /** Attaches the LED controller the effect drives. */
    @JvmStatic
    public fun attachLed(controller: LedController) {
        led = controller
    }

    internal fun led(): LedController? = led

    @JvmStatic
    public fun state(): MusicSyncState = current

    internal fun publish(state: MusicSyncState) {
        current = state
        // current is stored before the listener runs, so state() already returns the new snapshot
        // inside it; a throwing listener is only logged.
        try { listener?.invoke(state) } catch (e: Exception) { MusicLog.w("state publish failed (running=${state.running}, reason=${state.reason}): $e") }
    }

    /**
     * Starts following the playing audio, driving the given lights. The capture permission is the
     * (resultCode, data) of a MediaProjection request the UI already made. [addresses] lists the
     * MAC addresses of the lights to drive.
     */
    @JvmStatic
    public fun start(
        context: Context,
        resultCode: Int,
        data: Intent,
        addresses: List<String>,
        mode: String?,
        sensitivity: Int,
        barStyle: Int,
        effectFollow: String?,
        outputDelayMs: Int?,
    ) {
        val intent = Intent(context, MusicSyncService::class.java).apply {
            action = START_ACTION
            putExtra("resultCode", resultCode)
            putExtra("resultData", data)
            putStringArrayListExtra("addresses", ArrayList(addresses))
            putExtra("mode", mode)
            putExtra("sensitivity", sensitivity)
            putExtra("barStyle", barStyle)
            // The raw string goes through EffectFollow.fromId, so the service always receives that
            // enum's id rather than the caller's text.
            putExtra("effectFollow", EffectFollow.fromId(effectFollow).id)
            // Only send the delay when the UI chose one.
            outputDelayMs?.let { putExtra("outputDelayMs", it) }
        }
        // A service started this way must call startForeground soon after starting, or Android
        // stops it.
        context.startForegroundService(intent)
    }

    /**
     * Adjusts the running effect. Any field passed as null is left unchanged, so callers can send
     * just the value(s) that actually changed. This is a no-op when the effect is not running.
     */
    @JvmStatic
    public fun update(
        context: Context,
        addresses: List<String>?,
        mode: String?,
        sensitivity: Int?,
        barStyle: Int?,
        effectFollow: String?,
        outputDelayMs: Int?,
    ) {
        // Before the first publish, current is the not-running default, so updates sent that early
        // are dropped.
        if (!current.running) return
        val intent = Intent(context, MusicSyncService::class.java).apply {
            action = UPDATE_ACTION
            addresses?.let { putStringArrayListExtra("addresses", ArrayList(it)) }
            mode?.let { putExtra("mode", it) }
            sensitivity?.let { putExtra("sensitivity", it) }
            barStyle?.let { putExtra("barStyle", it) }
            effectFollow?.let { putExtra("effectFollow", EffectFollow.fromId(it).id) }
            outputDelayMs?.let { putExtra("outputDelayMs", it) }
        }
        context.startService(intent)
    }

    /**
     * Fired when the rider explicitly drops a light from the app. If that light is still part of
     * the running sync, tell the service to drop it too.
     */
    @JvmStatic
    public fun lightRemoved(context: Context, address: String) {
        // Read once so the running check and the shrunk list below come from the same snapshot
        // even if publish replaces current meanwhile.
        val snapshot = current
        if (!snapshot.running || address !in snapshot.addresses) return

        MusicLog.i("a synced light was disconnected by the rider: dropping it from the sync")

        val intent = Intent(context, MusicSyncService::class.java).apply {
            action = UPDATE_ACTION
            // The full remaining list is sent, because an update's addresses replace the list;
            // e.g. [A, B] minus A sends [B].
            putStringArrayListExtra("addresses", ArrayList(snapshot.addresses - address))
        }
        try {
            // A failed start here is logged, not thrown, so removing the light in the app still
            // completes.
            context.startService(intent)
        } catch (e: Exception) {
            MusicLog.w("could not drop the light from the sync: ${e.message}")
        }
    }

    /** Stops following the audio. A no-op when the effect is not running. */
    @JvmStatic
    public fun stop(context: Context) {
        if (!current.running) return
        val intent = Intent(context, MusicSyncService::class.java).apply { action = STOP_ACTION }
        context.startService(intent)
    }
}
