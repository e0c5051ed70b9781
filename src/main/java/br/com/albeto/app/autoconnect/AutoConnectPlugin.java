/*
 * Exposes the auto-connect feature to JavaScript as Capacitor plugin methods. Each method
 * delegates to static AutoConnect calls and then resolves or rejects the PluginCall with a
 * Portuguese message and a short code. associate() depends on the activity-result launcher
 * registered in load(). After the permission checks, requestAssociation() asks AutoConnect to
 * associate, and its pending callback launches the system chooser through that launcher. The
 * chooser's outcome goes back to AutoConnect.onActivityResult, while the created and failed
 * callbacks settle the call.
 */
package br.com.albeto.app.autoconnect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import br.com.albeto.autoconnect.AutoConnect;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

// The Capacitor surface of the auto-connect configuration.
//
// associate() runs the device-association request from the current
// activity. The plugin launches the chooser itself and reports the
// result; the webview never sees the intent.
@CapacitorPlugin(
    name = "AutoConnect",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class AutoConnectPlugin extends Plugin {

    // Registered at load; null when registration failed, in which case
    // associate() reports the phone as unsupported.
    private ActivityResultLauncher<IntentSenderRequest> picker;

    @Override
    public void load() {
        try {
            // Done in load() because AndroidX only allows result registration before the host
            // activity reaches STARTED. Registering later throws, and the catch below turns that
            // into a null picker.
            picker = getBridge().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> {
                    try {
                        // Only RESULT_OK counts as chosen; any other code, such as a dismissed
                        // chooser, is passed as false together with whatever data came back.
                        AutoConnect.onActivityResult(
                            getContext(),
                            result.getResultCode() == Activity.RESULT_OK,
                            result.getData()
                        );
                    } catch (Exception e) {
                        // Reports the exception through failPending instead of letting it escape
                        // the result callback.
                        AutoConnect.failPending("plugin: chooser result: " + e);
                    }
                }
            );
        } catch (Exception e) {
            picker = null;
            AutoConnect.log("plugin: could not register the picker: " + e);
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            Context context = getContext();
            // Runs before the reads below, so any state it updates is what they return.
            AutoConnect.checkAssociation(context);
            JSObject out = new JSObject();
            out.put("supported", AutoConnect.isSupported(context));
            out.put("enabled", AutoConnect.isEnabled(context));
            out.put("recordRide", AutoConnect.recordsRide(context));
            out.put("androidSdk", Build.VERSION.SDK_INT);

            String address = AutoConnect.bikeAddress(context);
            if (address != null) {
                JSObject bike = new JSObject();
                String name = AutoConnect.bikeName(context);
                // A stored address without a name still yields a bike object, named CFMOTO as a
                // fallback.
                bike.put("name", name != null ? name : "CFMOTO");
                bike.put("address", address);
                out.put("bike", bike);
            } else {
                // No stored address means no bike: the key is sent as JSON null rather than
                // omitted, so JS sees bike === null.
                out.put("bike", JSObject.NULL);
            }
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Falha ao ler a conexão automática", "failed");
        }
    }

    @PluginMethod
    public void associate(PluginCall call) {
        try {
            // A null picker means load() could not register the launcher, so the chooser could not
            // be shown and the call fails early, like on an unsupported phone.
            if (!AutoConnect.isSupported(getContext()) || picker == null) {
                call.reject("Celular sem suporte a dispositivo complementar", "failed");
                return;
            }
            List<String> missing = new ArrayList<>();
            // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S) and is not asked for
            // below that. For example, on API 32 with it denied, missing is just ["bluetooth"].
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getPermissionState("bluetooth") != PermissionState.GRANTED) {
                missing.add("bluetooth");
            }
            // The notifications permission is only requested from API 33 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
                missing.add("notifications");
            }
            if (!missing.isEmpty()) {
                // Capacitor keeps the call and invokes afterPermissions by name once the user
                // answers, so this string must match that method's name.
                requestPermissionForAliases(missing.toArray(new String[0]), call, "afterPermissions");
                return;
            }
            requestAssociation(call);
        } catch (Exception e) {
            call.reject("Falha ao associar", "failed");
        }
    }

    @PermissionCallback
    private void afterPermissions(PluginCall call) {
        // Guards against Capacitor handing back no saved call.
        if (call == null) return;
        try {
            // Proceeds whether or not the permissions were granted.
            requestAssociation(call);
        } catch (Exception e) {
            call.reject("Falha ao associar", "failed");
        }
    }

    private void requestAssociation(PluginCall call) {
        // The association request is started from a foreground activity, so without one the call
        // fails here.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Sem tela em primeiro plano", "failed");
            return;
        }
        AutoConnect.associate(activity, new AutoConnect.AssociationCallback() {
            @Override public void pending(IntentSender sender) {
                // The picker is non-null here because associate() checked it; the chooser's result
                // comes back to the callback registered in load(), not to this method.
                picker.launch(new IntentSenderRequest.Builder(sender).build());
            }

            @Override public void created(String name, String address) {
                JSObject out = new JSObject();
                out.put("name", name);
                out.put("address", address);
                // Resolves with the chosen bike's name and address as AutoConnect reports them.
                call.resolve(out);
            }

            @Override public void failed(String reason) {
                rejectAssociate(call, reason);
            }
        });
    }

    private static void rejectAssociate(PluginCall call, String reason) {
        String message;
        // The reason doubles as the rejection code, so JS can branch on cancelled or no_bluetooth;
        // any other reason keeps its own code under the generic message.
        switch (reason) {
            case "cancelled":
                message = "Moto não escolhida. Ligue a moto e tente de novo perto dela.";
                break;
            case "no_bluetooth":
                message = "Ligue o Bluetooth do celular";
                break;
            default:
                message = "Falha ao associar a moto";
                break;
        }
        call.reject(message, reason);
    }

    @PluginMethod
    public void set(PluginCall call) {
        try {
            // A key left out by JS comes through as null, and both values are handed to
            // AutoConnect.set as they are.
            Boolean enabled = call.getBoolean("enabled", null);
            Boolean recordRide = call.getBoolean("recordRide", null);
            AutoConnect.set(getContext(), enabled, recordRide);
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao salvar", "failed");
        }
    }

    @PluginMethod
    public void disassociate(PluginCall call) {
        try {
            AutoConnect.disassociate(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao desassociar", "failed");
        }
    }

}
