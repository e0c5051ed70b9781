/*
 * Handles the bike Wi-Fi record for the Dash bridge. It reports stored credentials, saves ones
 * decoded from a scanned QR, forgets a bike and opens Wi-Fi settings. Reads and saves first record
 * the active bike from the call's bikeId and then go through BikeWifiPrefs, and wifiJs shapes
 * every credentials answer. qrScanned takes an ActivityResult and passes the qr extra to saveQr
 * only when the result is OK.
 */
package br.com.albeto.app.dash;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import br.com.albeto.app.bridge.PluginArgs;
import br.com.albeto.projection.HomeTestFlags;
import br.com.albeto.projection.cleanlink.BikeQr;
import br.com.albeto.wifi.BikeWifiCredentials;
import br.com.albeto.wifi.BikeWifiPrefs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/** Bike Wi-Fi names, credentials, forgetting, and system settings launches for the Dash bridge. */
final class DashWifiActions {
    private final Plugin plugin;

    DashWifiActions(Plugin plugin) { this.plugin = plugin; }

    /**
     * Null credentials give ssid null and hasPassword false. hasPassword is taken from
     * getAutoConnect.
     */
    private static JSObject wifiJs(BikeWifiCredentials c) {
        JSObject o = new JSObject();
        o.put("ssid", c != null ? c.getSsid() : null);
        o.put("hasPassword", c != null && c.getAutoConnect());
        return o;
    }

    /**
     * Swallows every failure and never settles the call, so it works as a step inside other
     * actions. A null bikeId is passed on as it is.
     */
    void noteActiveBike(PluginCall call) {
        try {
            BikeWifiPrefs.setActiveBike(plugin.getContext(), call.getString("bikeId"));
        } catch (Exception ignore) {}
    }

    void bikeWifi(PluginCall call) {
        try {
            noteActiveBike(call);
            // When nothing is remembered and the simulate-dash.flag test flag exists, a record
            // with SSID SIMULATED-DASH is reported in its place. Otherwise the remembered record,
            // or null, is reported.
            call.resolve(wifiJs(SimulatedDashWifi.reported(
                BikeWifiPrefs.rememberIfConnected(plugin.getContext()),
                HomeTestFlags.getCurrent(),
                "simulate-dash.flag"
            )));
        } catch (Exception e) {
            call.reject("Falha ao ler o Wi‑Fi da moto", "failed");
        }
    }

    void qrScanned(PluginCall call, ActivityResult result) {
        if (call == null) return;
        String raw = null;
        Intent data = result.getData();
        if (data != null) raw = data.getStringExtra("qr");
        // A non-OK result and a missing qr extra both map to qr_cancelled.
        if (result.getResultCode() != Activity.RESULT_OK || raw == null) {
            call.reject("Leitura cancelada", "qr_cancelled");
            return;
        }
        saveQr(call, raw);
    }

    private void saveQr(PluginCall call, String raw) {
        try {
            BikeWifiCredentials creds = BikeQr.credentials(raw);
            // A null from BikeQr rejects before the active bike or any credentials are written.
            if (creds == null) {
                call.reject("Esse QR não é o da conexão do celular", "qr_invalid");
                return;
            }
            noteActiveBike(call);
            BikeWifiPrefs.save(plugin.getContext(), creds);
            call.resolve(wifiJs(creds));
        } catch (Exception e) {
            call.reject("Falha ao guardar o Wi‑Fi da moto", "failed");
        }
    }

    void forgetBike(PluginCall call) {
        try {
            // bikeId is read from the raw call data through PluginArgs.text. A null result rejects
            // with the message from PluginArgs.missing.
            String bikeId = PluginArgs.text(call.getData().opt("bikeId"));
            if (bikeId == null) {
                call.reject(PluginArgs.missing("bikeId"), "invalid_argument");
                return;
            }
            BikeWifiPrefs.forget(plugin.getContext(), bikeId);
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível esquecer a moto: " + e.getMessage(), "failed");
        }
    }

    void openWifiSettings(PluginCall call) {
        // panel defaults to false, and Boolean.TRUE.equals treats a null as false.
        boolean panel = Boolean.TRUE.equals(call.getBoolean("panel", false));
        // The panel is tried only on request, and its failure falls through to the full settings
        // screen. The call is rejected only when both launches fail.
        if (panel && DashIntents.startSettings(plugin.getContext(), "android.settings.panel.action.WIFI")) {
            call.resolve();
            return;
        }
        if (DashIntents.startSettings(plugin.getContext(), "android.settings.WIFI_SETTINGS")) {
            call.resolve();
            return;
        }
        call.reject("Não foi possível abrir as configurações de Wi‑Fi", "open_failed");
    }
}
