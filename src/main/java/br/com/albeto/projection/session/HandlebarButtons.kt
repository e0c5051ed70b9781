package br.com.albeto.projection.session

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import br.com.albeto.handlebar.HandlebarMode
import br.com.albeto.handlebar.HandlebarPrefs
import br.com.albeto.projection.cleanhost.CleanHandlebar
import br.com.albeto.projection.navapp.NavAppSelector

/** Owns handlebar-button handling for whichever [HandlebarMode] is active — picks a
 *  [HandlebarModeBehavior] once at [start] and holds it for the session, and tells it
 *  when the Bluetooth adapter turns on. */
class HandlebarButtons(
    private val context: Context,
    private val log: (String) -> Unit,
    private val state: SessionState,
    private val isRunning: () -> Boolean,
    private val readMode: () -> HandlebarMode,
    private val link: AaLink,
) : ProjectionComponent {
    private var behavior: HandlebarModeBehavior? = null
    private var bluetoothReceiver: BroadcastReceiver? = null

    override fun start() {
        // The mode is read only on the first start(), so a mode change needs a new instance. After
        // stop() the same behavior is reused.
        if (behavior == null) {
            behavior = HandlebarModeBehavior.create(readMode(), deps())
        }
        // A repeated start() starts the behavior again, but the receiver stays registered only
        // once (see registerBluetoothReceiver).
        behavior!!.start()
        registerBluetoothReceiver()
    }

    override fun stop() {
        // Unregister the Bluetooth receiver before stopping the behavior.
        bluetoothReceiver?.let {
            // Cleared before unregistering, so a second stop() skips it. Unregister errors are
            // ignored, and no onBluetoothOn() can reach a stopped behavior.
            bluetoothReceiver = null
            try { context.unregisterReceiver(it) } catch (_: Exception) {}
        }
        behavior?.stop()
    }

    private fun deps() = HandlebarDeps(
        log = log,
        state = state,
        isRunning = isRunning,
        bluetoothEnabled = ::bluetoothEnabled,
        startCapture = {
            CleanHandlebar(context, log, link).apply { start() }
        },
        startNavSelector = {
            NavAppSelector(context, log, link).apply { start() }.let { selector -> Stoppable { selector.stop() } }
        },
        startAutoplayGuard = {
            if (HandlebarPrefs.blockAutoplay(context)) AutoplayBlocker.android(context, log, link).also { it.start(link.sessionLive) }
            else { log("[BTN] autoplay guard off (block_autoplay=false)"); null }
        },
    )

    // Tells the behavior when the Bluetooth adapter turns on; stop() unregisters the receiver.
    private fun registerBluetoothReceiver() {
        if (bluetoothReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                // Int.MIN_VALUE as the default keeps a missing extra from ever matching STATE_ON.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                    == BluetoothAdapter.STATE_ON) behavior?.onBluetoothOn()
            }
        }
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        try {
            // The flag overload exists from API 33 on. RECEIVER_NOT_EXPORTED keeps other apps from
            // sending to this receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else context.registerReceiver(receiver, filter)
            // Set only after a successful register, so stop() never unregisters a receiver that
            // was not registered.
            bluetoothReceiver = receiver   // registered ⇒ stop() will unregister it
        } catch (e: Exception) {
            log("[BTN] could not watch the Bluetooth state: $e")
        }
    }

    /** True when the adapter is present and switched on. An exception reads as true,
     *  so a failed check raises no warning. */
    private fun bluetoothEnabled(): Boolean = try {
        (context.getSystemService(Context.BLUETOOTH_SERVICE)
            as? BluetoothManager)?.adapter?.isEnabled ?: false
    } catch (e: Exception) {
        true
    }
}
