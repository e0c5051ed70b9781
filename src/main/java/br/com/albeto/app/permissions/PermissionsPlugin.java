/*
 * Exposes the app's runtime permissions to the web layer as a Capacitor plugin. status reports
 * every alias. request asks only for batch aliases still pending. requestBackgroundLocation asks
 * for background location only after location is granted. openSettings opens the app's system
 * details page. Each report is rebuilt from the runtime through CorePermissions, with aliases that
 * don't exist on the running SDK shown as granted. Both request methods end in afterRequest, which
 * resolves with the recomputed map, and their errors also resolve with the current map rather than
 * rejecting.
 */
package br.com.albeto.app.permissions;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The alias strings here must match the CorePermissions constants, because states() and the
 * request methods look permissions up by those names.
 */
@CapacitorPlugin(
        name = "Permissions",
        permissions = {
                @Permission(alias = CorePermissions.LOCATION, strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }),
                @Permission(alias = CorePermissions.NEARBY_WIFI, strings = {
                        Manifest.permission.NEARBY_WIFI_DEVICES }),
                @Permission(alias = CorePermissions.BLUETOOTH, strings = {
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN }),
                @Permission(alias = CorePermissions.NOTIFICATIONS, strings = {
                        Manifest.permission.POST_NOTIFICATIONS }),
                @Permission(alias = CorePermissions.SMS, strings = {
                        Manifest.permission.SEND_SMS }),
                @Permission(alias = CorePermissions.BACKGROUND_LOCATION, strings = {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        })
public class PermissionsPlugin extends Plugin {

    /** Estado narrado de todos os aliases. */
    private Map<String, String> states() {
        int sdk = Build.VERSION.SDK_INT;
        // LinkedHashMap keeps the order of ALIASES, so the JS object lists keys in that order.
        var map = new LinkedHashMap<String, String>();

        for (var alias : CorePermissions.ALIASES) {
            // The runtime is not queried for an alias the SDK lacks; on SDK 30, for example,
            // nearbyWifi, bluetooth and notifications come out granted while backgroundLocation is
            // read for real.
            var runtime = CorePermissions.applies(alias, sdk) ? stateOf(alias)
                    : CorePermissions.GRANTED;
            map.put(alias, CorePermissions.state(alias, sdk, runtime));
        }

        return map;
    }

    private String stateOf(String alias) {
        var state = getPermissionState(alias);
        if (state == null)
            return CorePermissions.PROMPT;
        // Any string other than granted or denied is folded into prompt by CorePermissions.state.
        return state.toString();
    }

    /** Mapa alias → estado + "sdk". */
    private JSObject result() {
        var object = new JSObject();
        for (var entry : states().entrySet())
            object.put(entry.getKey(), entry.getValue());
        // "sdk" is an integer beside the alias keys, so JS can tell why an alias reads granted.
        object.put("sdk", Build.VERSION.SDK_INT);
        return object;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(result());
    }

    @PluginMethod
    public void request(PluginCall call) {
        try {
            var states = states();
            // The optional "permissions" array only narrows the batch: names outside BATCH are
            // ignored and the order stays BATCH's. If toList throws, the catch below answers with
            // the current states.
            var filter = call.getArray("permissions");
            String[] aliases;
            if (filter == null)
                aliases = CorePermissions.toRequest(states);
            else
                aliases = CorePermissions.toRequest(states, filter.toList());

            if (aliases.length == 0) {
                // Nada pendente → o diálogo nem abre.
                call.resolve(result());
                return;
            }
            // One system dialog covers all pending aliases, and the same call is then handed to
            // afterRequest.
            requestPermissionForAliases(aliases, call, "afterRequest");
        } catch (Exception error) {
            // The caller always gets a state map, never a rejection.
            call.resolve(result());
        }
    }

    @PluginMethod
    public void requestBackgroundLocation(PluginCall call) {
        try {
            // With location still at prompt, or on SDK 28 where background location does not
            // apply, this resolves at once and no dialog opens.
            if (!CorePermissions.canRequestBackground(states(), Build.VERSION.SDK_INT)) {
                call.resolve(result());
                return;
            }
            requestPermissionForAlias(CorePermissions.BACKGROUND_LOCATION, call,
                    "afterRequest");
        } catch (Exception error) {
            call.resolve(result());
        }
    }

    @PermissionCallback
    private void afterRequest(PluginCall call) {
        if (call == null)
            return;
        call.resolve(result());
    }

    /** Abre as configurações do app. */
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            var intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" URI points the details screen at this app.
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
            // The flag is needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Não deu para abrir as configurações", "settings_unavailable");
        }
    }
}
