package com.albeto.apphost.handlebar

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.albeto.apphost.time.Cancellable
import com.albeto.apphost.wifi.AndroidWifiPlatform

/**
 * The production [BluetoothPort]: reads the adapter and watches its state broadcast, because the
 * core re-arms capture when the handlebar remote's link can come back. Broadcasts arrive on
 * [handler].
 */
class AndroidBluetooth(context: Context, private val handler: Handler) : BluetoothPort {
    private val app: Context = context.applicationContext

    /** Null when the device has no adapter or it cannot be read, which the core treats as unknown. */
    override fun isOn(): Boolean? =
        try {
            app.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled
        } catch (_: Exception) {
            null
        }

    override fun watchTurnedOn(onTurnedOn: () -> Unit): Cancellable {
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Int.MIN_VALUE as the default keeps a missing extra from ever matching STATE_ON.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE) == BluetoothAdapter.STATE_ON) {
                        onTurnedOn()
                    }
                }
            }
        AndroidWifiPlatform.registerSystemReceiver(
            app,
            receiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            handler,
        )
        // A second cancel finds nothing registered; that is ignored like in AndroidWifiPlatform.
        return Cancellable {
            try {
                app.unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}
