package br.com.albeto.app.dash;

import br.com.albeto.projection.dash.ActiveDash;
import br.com.albeto.projection.dash.BikeIdentity;
import br.com.albeto.projection.dash.SeenBike;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.albeto.dashprofiles.DashDescription;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The bike-catalogue and current-bike actions behind the Bike Dash
// plugin: the presentation catalogue, the current bike, and the bikes
// seen.
final class DashBikeActions {
    private final Plugin plugin;

    DashBikeActions(Plugin plugin) {
        this.plugin = plugin;
    }

    // The JS shape of a bike.
    private static JSObject bikeJs(SeenBike bike) throws JSONException {
        // Goes through the JSON text to turn BikeIdentity's JSON into the bridge's JSObject.
        return new JSObject(BikeIdentity.toJson(bike).toString());
    }

    // The bike itself plus the fields of the currently active dashboard
    // (`profileId`/`brand`). Without an active dashboard the fields stay
    // absent.
    static JSObject currentBikeJs(SeenBike bike) throws JSONException {
        final JSObject obj = bikeJs(bike);
        // Any failure while reading the active dashboard is swallowed, not just its absence. The
        // bike itself is still returned.
        try {
            final DashDescription desc = ActiveDash.INSTANCE.getSpec().getDescription();
            for (Map.Entry<String, String> entry : DashCatalog.activeFields(desc).entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception ignored) {
            // No active dashboard: the active-dashboard fields stay absent.
        }
        return obj;
    }

    // Every catalogue entry: id, brand, protocol, support level and
    // presentation.
    void catalog(PluginCall call) {
        try {
            final JSArray profiles = new JSArray();
            for (Map<String, Object> profile : DashCatalog.catalog()) {
                // Each entry map is rebuilt as JSON, so its nested lists and maps reach JS as
                // arrays and objects.
                profiles.put(new JSObject(new JSONObject(profile).toString()));
            }
            final JSObject out = new JSObject();
            out.put("profiles", profiles);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Falha ao ler o catálogo de painéis: " + e.getMessage(), "failed");
        }
    }

    // The current bike, or null when there is none.
    void currentBike(PluginCall call) {
        try {
            final SeenBike bike = BikeIdentity.current();
            final JSObject out = new JSObject();
            // JSONObject.NULL keeps the "bike" key present as null rather than omitting it.
            out.put("bike", bike != null ? currentBikeJs(bike) : JSONObject.NULL);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Falha ao ler a moto atual: " + e.getMessage(), "failed");
        }
    }

    // The bikes the app has seen.
    void seenBikes(PluginCall call) {
        try {
            final JSArray bikes = new JSArray();
            // Needs the plugin context, so this reads the stored list rather than the current
            // bike.
            for (SeenBike bike : BikeIdentity.seenBikes(plugin.getContext())) {
                bikes.put(bikeJs(bike));
            }
            final JSObject out = new JSObject();
            out.put("bikes", bikes);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Falha ao ler as motos: " + e.getMessage(), "failed");
        }
    }
}
