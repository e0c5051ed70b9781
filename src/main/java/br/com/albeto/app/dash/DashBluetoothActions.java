package br.com.albeto.app.dash;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

// The Bluetooth preflight behind the Bike Dash plugin:
//  - status() tells whether the phone has Bluetooth and whether it is
//    on, with no side effects.
//  - enable() asks the system to turn it on, falling back to the
//    Bluetooth settings screen.
// The `enabled` resolve is a snapshot, not a wait for the radio: after
// the prompt is shown the resolve carries `enabled: false`.
final class DashBluetoothActions {
    private final Plugin plugin;

    DashBluetoothActions(Plugin plugin) {
        this.plugin = plugin;
    }

    private BluetoothAdapter bluetoothAdapter() {
        try {
            final BluetoothManager manager =
                (BluetoothManager) plugin.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing manager, a missing adapter and any exception all count as no Bluetooth.
            return manager != null ? manager.getAdapter() : null;
        } catch (Exception e) {
            return null;
        }
    }

    void status(PluginCall call) {
        final BluetoothAdapter adapter = bluetoothAdapter();
        final JSObject out = new JSObject();
        out.put("supported", adapter != null);
        // Short-circuits, so safeEnabled never runs without an adapter.
        out.put("enabled", adapter != null && safeEnabled(adapter));
        call.resolve(out);
    }

    void enable(PluginCall call) {
        final BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            call.reject("Este celular não tem Bluetooth", "bluetooth_unsupported");
            return;
        }
        // Already on: resolves true without showing any prompt.
        if (safeEnabled(adapter)) {
            final JSObject out = new JSObject();
            out.put("enabled", true);
            call.resolve(out);
            return;
        }
        try {
            final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // NEW_TASK lets the start work even when the plugin context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.getContext().startActivity(intent);
        } catch (Exception e) {
            // Fall back to the Bluetooth settings screen.
            if (!DashIntents.startSettings(plugin.getContext(), Settings.ACTION_BLUETOOTH_SETTINGS)) {
                // Rejected only when the settings fallback also fails.
                call.reject("Não foi possível ligar o Bluetooth", "bluetooth_enable_failed");
                return;
            }
        }
        // The prompt or settings screen is shown but the radio is not awaited, hence false.
        final JSObject out = new JSObject();
        out.put("enabled", false);
        call.resolve(out);
    }

    // Reads the adapter state, treating any failure as off.
    private static boolean safeEnabled(final BluetoothAdapter adapter) {
        try {
            return adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }
}
