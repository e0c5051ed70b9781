/*
 * Bridges JavaScript calls to one process-wide LED controller over Bluetooth Low Energy, and turns
 * the controller's callbacks and the adapter's on/off broadcasts into plugin events. Controller
 * callbacks reach JavaScript only through the instance stored in `current`, which is whichever
 * instance loaded last. Scan and connect check runtime permissions first and resume in a
 * permission callback once the dialog closes. Each write command checks the address, the
 * connection and its arguments, then maps the controller's LedWriteResult to resolve or reject. On
 * destroy, only the current instance stops scanning and disconnects, and it does so only when
 * music sync isn't running.
 */
package br.com.albeto.app.devices;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.albeto.accessory.LedController;
import br.com.albeto.accessory.LedFamily;
import br.com.albeto.accessory.LedWriteResult;
import br.com.albeto.accessory.music.MusicSync;
import br.com.albeto.app.bridge.PluginArgs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bluetooth Low Energy light control.
 *
 * Scan and connect permissions are requested lazily, on the first scan or connect.
 */
@CapacitorPlugin(
    name = "Devices",
    permissions = {
        @Permission(alias = "bleScan", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
        }),
        @Permission(alias = "bleConnect", strings = {
            Manifest.permission.BLUETOOTH_CONNECT,
        }),
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        }),
    }
)
public class DevicesPlugin extends Plugin {

    private static final String TAG = "AlbeToDevices";

    /** The live plugin instance that controller events are forwarded to. */
    private static volatile DevicesPlugin current;

    // Created once by sharedController and never reassigned in this class, so it outlives any
    // single plugin instance and keeps its connections across reloads.
    private static LedController sharedLed;

    // Synchronized so two instances loading at once cannot build two controllers; the context
    // argument is used only on the first call and ignored afterwards.
    private static synchronized LedController sharedController(Context context) {
        if (sharedLed == null) {
            // The listener does not hold a plugin reference but reads `current` on every callback,
            // so events follow the newest instance and are dropped while `current` is null.
            sharedLed = new LedController(context, new LedController.Listener() {
                @Override public void onScanResult(String address, String name, int rssi) {
                    // The volatile field is copied once so the null check and the call use the
                    // same instance even if handleOnDestroy clears the field in between.
                    DevicesPlugin plugin = current;
                    if (plugin != null) plugin.emitScanResult(address, name, rssi);
                }

                @Override public void onConnectionState(
                    LedController.ConnectionState state, String address, LedFamily family) {
                    DevicesPlugin plugin = current;
                    if (plugin != null) plugin.emitConnectionState(state, address, family);
                }

                @Override public void onWriteFailed(String address) {
                    DevicesPlugin plugin = current;
                    if (plugin != null) plugin.emitWriteFailed(address);
                }
            });
        }
        return sharedLed;
    }

    // Null until load runs; every plugin method below assumes load has already happened.
    private LedController led;

    @Override
    public void load() {
        // One application-scoped controller shared by every plugin instance.
        led = sharedController(getContext().getApplicationContext());
        // Set after the controller exists, so a callback never finds a current instance whose
        // `led` is unset; a later load replaces this instance as the event target.
        current = this;
        registerBluetoothReceiver();
    }

    // Failures are logged rather than thrown because this runs inside a controller callback; a
    // device without a name reports its address as the name.
    private void emitScanResult(String address, String name, int rssi) {
        try {
            JSObject event = new JSObject();
            event.put("address", address);
            event.put("name", name != null ? name : address);
            event.put("rssi", rssi);
            notifyListeners("scanResult", event);
        } catch (Exception e) {
            Log.w(TAG, "scanResult event lost", e);
        }
    }

    private void emitConnectionState(
        LedController.ConnectionState state, String address, LedFamily family) {
        try {
            JSObject event = new JSObject();
            // Locale.ROOT keeps lowercasing independent of the device language, so an enum
            // constant such as FOO_BAR always becomes foo_bar.
            event.put("state", state.name().toLowerCase(Locale.ROOT));
            if (address != null) event.put("address", address);
            // Family and capabilities are sent only when the controller knows the family;
            // otherwise the event carries just state and, if present, address.
            if (family != null) {
                event.put("family", family.name());
                event.put("capabilities", capabilitiesOf(family));
            }
            notifyListeners("connectionState", event);
        } catch (Exception e) {
            Log.w(TAG, "connectionState event lost", e);
        }
    }

    private void emitWriteFailed(String address) {
        try {
            JSObject event = new JSObject();
            event.put("address", address);
            notifyListeners("writeFailed", event);
        } catch (Exception e) {
            Log.w(TAG, "writeFailed event lost", e);
        }
    }

    // Lets handleOnDestroy unregister only when registration actually succeeded.
    private boolean receiverRegistered = false;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defensive check; the filter below admits only this action.
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) return;
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Transitional TURNING_ON and TURNING_OFF states and the ERROR default are ignored, so
            // JavaScript sees only settled on and off values.
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;

            // Bluetooth going off cancels pending passive connection waits.
            if (state == BluetoothAdapter.STATE_OFF && led != null) {
                try {
                    led.onBluetoothOff();
                } catch (Exception e) {
                    Log.w(TAG, "passive waits not cancelled", e);
                }
            }

            try {
                JSObject event = new JSObject();
                event.put("enabled", state == BluetoothAdapter.STATE_ON);
                notifyListeners("bluetoothState", event);
            } catch (Exception e) {
                Log.w(TAG, "bluetoothState event lost", e);
            }
        }
    };

    private void registerBluetoothReceiver() {
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // RECEIVER_NOT_EXPORTED keeps the receiver private to the app while the system's
            // adapter broadcast still arrives. A failure is swallowed and leaves
            // receiverRegistered false, so no bluetoothState events are sent and destroy skips
            // unregistering.
            ContextCompat.registerReceiver(
                getContext(), bluetoothReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        } catch (Exception ignored) {
        }
    }

    /** The shared controller. */
    public LedController ledController() {
        // Returns the same object for every instance, or null if called before load.
        return led;
    }

    @Override
    protected void handleOnDestroy() {
        // The receiver belongs to this instance, so it is unregistered whether or not this
        // instance is still current.
        if (receiverRegistered) {
            try {
                getContext().unregisterReceiver(bluetoothReceiver);
            } catch (Exception ignored) {
            }
            receiverRegistered = false;
        }
        // Only stop scanning and disconnect when music sync isn't running.
        if (current != this) {
            // Another instance has loaded since, so the shared controller is now serving it and
            // must not be stopped from here.
            super.handleOnDestroy();
            return;
        }
        // Cleared before stopping so controller callbacks fired during disconnect are dropped
        // instead of reaching a destroyed instance.
        current = null;
        // Defaults to false, so if the music sync state cannot be read the controller is stopped
        // as usual.
        boolean musicRunning = false;
        try {
            musicRunning = MusicSync.state().getRunning();
        } catch (Exception e) {
            Log.w(TAG, "music sync state unavailable", e);
        }
        if (led != null && !musicRunning) {
            led.stopScan();
            led.disconnectAll();
        }
        super.handleOnDestroy();
    }

    // Rejects the call itself before returning false, so callers only need to return.
    private boolean requireConnected(PluginCall call, String address) {
        if (led.isConnected(address)) return true;
        call.reject("Dispositivo não conectado", "not_connected");
        return false;
    }

    // Any failure reading the state counts as not granted, which leads to a permission request
    // rather than a crash.
    private boolean granted(String alias) {
        try {
            return getPermissionState(alias) == PermissionState.GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    // Returns the aliases still missing. For example, on Android 12 or later with scan granted but
    // connect denied, the result is ["bleConnect"]; both are needed because the controller also
    // connects to scanned devices.
    private List<String> missingForScan() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!granted("bleScan")) missing.add("bleScan");
            if (!granted("bleConnect")) missing.add("bleConnect");
        } else {
            // Before Android 12, BLE scanning needs the location permission.
            if (!granted("location")) missing.add("location");
        }
        return missing;
    }

    @PluginMethod
    public void scan(PluginCall call) {
        try {
            List<String> missing = missingForScan();
            if (!missing.isEmpty()) {
                // The string must match the @PermissionCallback method name; Capacitor keeps the
                // call and invokes that method after the dialog.
                requestPermissionForAliases(missing.toArray(new String[0]), call, "afterScanPermissions");
                return;
            }
            startScan(call);
        } catch (Exception e) {
            call.reject("Falha ao buscar dispositivos: " + e.getMessage(), "scan_failed");
        }
    }

    @PermissionCallback
    private void afterScanPermissions(PluginCall call) {
        if (call == null) return;
        // Rechecks every alias; if any is still missing the call is rejected, whichever one the
        // user refused.
        if (!missingForScan().isEmpty()) {
            call.reject("Permissão de Bluetooth negada", "permission_denied");
            return;
        }
        startScan(call);
    }

    private void startScan(PluginCall call) {
        // Checked after permissions, so a switched-off adapter reports bluetooth_off rather than a
        // permission error; resolving means the scan started, and results arrive as scanResult
        // events.
        if (!led.bluetoothEnabled()) {
            call.reject("Bluetooth desligado", "bluetooth_off");
            return;
        }
        led.startScan();
        call.resolve();
    }

    @PluginMethod
    public void stopScan(PluginCall call) {
        try {
            led.stopScan();
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao parar a busca: " + e.getMessage(), "scan_failed");
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        try {
            String address = call.getString("address");
            // An empty string is rejected the same way as an absent address.
            if (address == null || address.isEmpty()) {
                call.reject("Endereço do dispositivo ausente", "invalid_address");
                return;
            }
            // An automatic connect never raises a permission dialog; it is rejected instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted("bleConnect")) {
                // The auto flag defaults to false, so only callers that set it opt out of the
                // dialog.
                if (Boolean.TRUE.equals(call.getBoolean("auto", false))) {
                    call.reject("Permissão de Bluetooth negada", "permission_denied");
                    return;
                }
                requestPermissionForAlias("bleConnect", call, "afterConnectPermission");
                return;
            }
            // The call resolves once led.connect returns; connection changes are reported
            // separately through connectionState events.
            led.connect(address, call.getString("name"), passive(call));
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao conectar: " + e.getMessage(), "connect_failed");
        }
    }

    @PermissionCallback
    private void afterConnectPermission(PluginCall call) {
        if (call == null) return;
        // Before Android 12 there is no runtime connect permission, so this check passes and the
        // connect proceeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !granted("bleConnect")) {
            call.reject("Permissão de Bluetooth negada", "permission_denied");
            return;
        }
        // The address is not re-validated because connect already rejected a missing one before
        // asking for permission.
        led.connect(call.getString("address"), call.getString("name"), passive(call));
        call.resolve();
    }

    /**
     * Whether a connect is a passive attach.
     *
     * {@code passive} is read from the call options, so it survives the
     * asynchronous permission callback.
     */
    private static boolean passive(PluginCall call) {
        // A missing or false option is not passive.
        return Boolean.TRUE.equals(call.getBoolean("passive", false));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        try {
            String address = call.getString("address");
            if (address == null || address.isEmpty()) {
                call.reject("Endereço do dispositivo ausente", "invalid_address");
                return;
            }
            // No connection check here, so disconnecting an address that is not connected still
            // runs both steps and resolves.
            led.disconnect(address);
            // Drop the light from music sync along with its connection.
            MusicSync.lightRemoved(
                getContext().getApplicationContext(), address);
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao desconectar: " + e.getMessage(), "disconnect_failed");
        }
    }

    @PluginMethod
    public void setColor(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;

            // Values are rounded by PluginArgs and passed on without a range check; any null
            // rejects all three together.
            Integer r = number(call, "r");
            Integer g = number(call, "g");
            Integer b = number(call, "b");
            if (r == null || g == null || b == null) {
                rejectArgument(call, "r, g, b");
                return;
            }
            // finish resolves UNSUPPORTED as success for colour, brightness and power; the effect
            // commands below use finishStrict to reject it instead.
            finish(call, led.setColor(address, r, g, b));
        } catch (Exception e) {
            call.reject("Falha ao enviar a cor: " + e.getMessage(), "write_failed");
        }
    }

    @PluginMethod
    public void setBrightness(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;

            Integer pct = number(call, "pct");
            if (pct == null) {
                rejectArgument(call, "pct");
                return;
            }
            finish(call, led.setBrightness(address, pct));
        } catch (Exception e) {
            call.reject("Falha ao enviar o brilho: " + e.getMessage(), "write_failed");
        }
    }

    @PluginMethod
    public void setPower(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;

            // Reads the raw option through PluginArgs so that a missing value becomes null and is
            // rejected, unlike `paused` below, which defaults to false.
            Boolean on = PluginArgs.bool(call.getData().opt("on"));
            if (on == null) {
                rejectArgument(call, "on");
                return;
            }
            finish(call, led.setPower(address, on));
        } catch (Exception e) {
            call.reject("Falha ao ligar/desligar: " + e.getMessage(), "write_failed");
        }
    }

    @PluginMethod
    public void setEffect(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;
            // Taken with getInt rather than number, so it is not rounded by PluginArgs.
            Integer id = call.getInt("effect");
            if (id == null) { call.reject("Efeito ausente", "invalid_effect"); return; }
            finishStrict(call, led.setEffect(address, id));
        } catch (Exception e) {
            call.reject("Falha ao enviar o efeito: " + e.getMessage(), "write_failed");
        }
    }

    @PluginMethod
    public void setEffectSpeed(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;
            Integer speed = number(call, "speed");
            if (speed == null) { rejectArgument(call, "speed"); return; }
            finishStrict(call, led.setEffectSpeed(address, speed));
        } catch (Exception e) {
            call.reject("Falha ao enviar a velocidade: " + e.getMessage(), "write_failed");
        }
    }

    @PluginMethod
    public void setEffectPaused(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;
            // A missing `paused` option means false, so the call resumes the effect.
            finishStrict(call, led.setEffectPaused(address,
                Boolean.TRUE.equals(call.getBoolean("paused", false))));
        } catch (Exception e) {
            call.reject("Falha ao pausar o efeito: " + e.getMessage(), "write_failed");
        }
    }

    /** Build an effect from a kind and a list of colours. */
    @PluginMethod
    public void setCustomEffect(PluginCall call) {
        try {
            String address = requireAddress(call);
            if (address == null || !requireConnected(call, address)) return;
            Integer kind = call.getInt("kind");
            // An absent array and an array with no object entries both produce an empty result and
            // are rejected below.
            int[] colors = packedColors(call.getArray("colors"));
            if (kind == null || colors.length == 0) {
                call.reject("Efeito ou cores ausentes", "invalid_effect");
                return;
            }
            // Missing options default to speed 50, direction 0 and no cycling.
            finishStrict(call, led.setCustomEffect(address, kind, colors,
                call.getInt("speed", 50),
                call.getInt("direction", 0),
                Boolean.TRUE.equals(call.getBoolean("cycle", false))));
        } catch (Exception e) {
            call.reject("Falha ao enviar o efeito: " + e.getMessage(), "write_failed");
        }
    }

    /**
     * Pack an array of {r,g,b} maps into 0xRRGGBB ints.
     *
     * Components are clamped to 0..255; entries that are not objects are skipped.
     */
    private static int[] packedColors(JSArray colors) {
        if (colors == null) return new int[0];
        // Sized for every entry and trimmed afterwards if some were skipped.
        int[] out = new int[colors.length()];
        int n = 0;
        for (int i = 0; i < colors.length(); i++) {
            JSONObject color = colors.optJSONObject(i);
            if (color == null) continue;
            int r = byteOf(color, "r");
            int g = byteOf(color, "g");
            int b = byteOf(color, "b");
            // For example r=255, g=128, b=0 packs to 0xFF8000.
            out[n++] = (r << 16) | (g << 8) | b;
        }
        // Copies only when entries were skipped; three entries with one string among them give an
        // array of length 2.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    private static int byteOf(JSONObject color, String key) {
        // A missing or non-numeric component reads as 0; out-of-range values are clamped, so 300
        // becomes 255 and -5 becomes 0.
        return Math.max(0, Math.min(255, color.optInt(key, 0)));
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            JSObject result = new JSObject();
            result.put("bluetoothEnabled", led.bluetoothEnabled());
            JSArray devices = new JSArray();
            // Every device is marked connected because the list comes from the controller's
            // connected addresses.
            for (String address : led.connectedAddresses()) {
                JSObject device = new JSObject();
                device.put("address", address);
                device.put("connected", true);
                LedFamily family = led.familyOf(address);
                if (family != null) {
                    device.put("family", family.name());
                    device.put("capabilities", capabilitiesOf(family));
                }
                devices.put(device);
            }
            result.put("devices", devices);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Falha ao ler o estado: " + e.getMessage(), "status_failed");
        }
    }

    /** Capabilities of every family. */
    @PluginMethod
    public void families(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // Keys are the enum constant names, matching the `family` field sent in events and
            // status.
            for (LedFamily family : LedFamily.values()) {
                result.put(family.name(), capabilitiesOf(family));
            }
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Falha ao ler as famílias: " + e.getMessage(), "families_failed");
        }
    }

    private static JSObject capabilitiesOf(LedFamily family) {
        JSObject capabilities = new JSObject();
        // Copies the capability map into a JSObject so JavaScript receives plain booleans keyed by
        // capability name.
        for (Map.Entry<String, Boolean> entry : family.getCapabilities().toMap().entrySet()) {
            capabilities.put(entry.getKey(), entry.getValue().booleanValue());
        }
        return capabilities;
    }

    private static void finish(PluginCall call, LedWriteResult result) {
        // Only NOT_CONNECTED and REJECTED reject; every other result, including UNSUPPORTED,
        // resolves.
        switch (result) {
            case NOT_CONNECTED:
                call.reject("Dispositivo não conectado", "not_connected");
                return;
            case REJECTED:
                call.reject("A luz não está respondendo", "write_failed");
                return;
            default:
                call.resolve();
        }
    }

    /** finish() with an unsupported result rejected instead of resolved. */
    private static void finishStrict(PluginCall call, LedWriteResult result) {
        // Checked first because finish would otherwise resolve UNSUPPORTED.
        if (result == LedWriteResult.UNSUPPORTED) {
            call.reject("Esta luz não tem esse recurso", "unsupported");
            return;
        }
        finish(call, result);
    }

    // Rejects the call itself and returns null, so callers only need to check for null.
    private String requireAddress(PluginCall call) {
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Endereço do dispositivo ausente", "invalid_address");
            return null;
        }
        return address;
    }

    /** The argument as a rounded integer, or null when it isn't usable. */
    private static Integer number(PluginCall call, String key) {
        // Reads the raw option value so that PluginArgs alone decides what counts as a usable
        // number.
        return PluginArgs.roundedInt(call.getData().opt(key));
    }

    private static void rejectArgument(PluginCall call, String argument) {
        // The rejection uses the invalid_argument code, with the message built from the argument
        // names.
        call.reject(PluginArgs.missing(argument), "invalid_argument");
    }
}
