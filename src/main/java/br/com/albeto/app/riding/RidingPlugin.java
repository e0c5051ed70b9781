/*
 * Bridges the web layer to the ride recording service. load registers two listeners with
 * RideService that turn samples and active-state changes into "sample" and "state" events, routed
 * through a ForegroundEvents queue that the activity lifecycle switches between foreground and
 * background. start and requestLocationAlways chain permission requests into callbacks named by
 * string, so those strings must match the annotated private methods. The other plugin methods are
 * one-shot reads or writes on RideService, PendingRides, LeanPrefs and LeanSensor, each resolving
 * the call or rejecting it with a Portuguese message and a short error code.
 */
package br.com.albeto.app.riding;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import br.com.albeto.app.bridge.ForegroundEvents;
import br.com.albeto.lean.LeanPrefs;
import br.com.albeto.lean.LeanSensor;
import br.com.albeto.lean.LeanSource;
import br.com.albeto.lean.ZeroResult;
import br.com.albeto.riding.NativeRide;
import br.com.albeto.riding.PendingRides;
import br.com.albeto.riding.RideService;
import br.com.albeto.riding.Sample;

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
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * Capacitor surface for the riding module. start only runs after the location and notification
 * permissions are settled; finish stops the service and returns what was accumulated. A failing
 * method rejects the call instead of crashing the app.
 */
@CapacitorPlugin(
    name = "Riding",
    permissions = {
        @Permission(alias = "location", strings = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        }),
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"}),
        // Background location is requested on its own through requestLocationAlways
        @Permission(alias = "locationAlways", strings = {"android.permission.ACCESS_BACKGROUND_LOCATION"})
    }
)
public class RidingPlugin extends Plugin {

    /** Minimum interval between forwarded samples; only the newest sample is kept while backgrounded. */
    private static final long SAMPLE_INTERVAL_MS = 500;

    // Events go through this queue instead of straight to notifyListeners, so the lifecycle hooks
    // below decide whether they are delivered now or held; for "sample" only one entry is held.
    private final ForegroundEvents<JSObject> events = new ForegroundEvents<JSObject>(this::notifyListeners)
        .keepLast("sample", 1);

    /** Timestamp of the last forwarded sample. */
    private volatile long lastSampleEmitted = 0;

    private final Function1<Sample, Unit> sampleListener = sample -> {
        long now = SystemClock.elapsedRealtime();
        // Throttle before any payload is built: if a sample was forwarded at 10,000 ms, one at
        // 10,300 is dropped (300 < 500) and one at 10,520 passes and becomes the new mark, so
        // dropped samples never reach the queue.
        if (now - lastSampleEmitted < SAMPLE_INTERVAL_MS) return Unit.INSTANCE;
        lastSampleEmitted = now;
        try {
            JSObject payload = new JSObject();
            // NaN means no reading: the field is left out instead of sent as a measurement
            if (!Float.isNaN(sample.getLeanDeg())) payload.put("leanDeg", sample.getLeanDeg());
            if (!Float.isNaN(sample.getSpeedKmh())) payload.put("speedKmh", sample.getSpeedKmh());
            // Unlike lean and speed, these fields are always sent, whatever value the sample
            // carries.
            payload.put("lateralG", sample.getLateralG());
            payload.put("longG", sample.getLongG());
            payload.put("elapsedMs", sample.getElapsedMs());
            payload.put("distanceKm", sample.getDistanceKm());
            payload.put("maxLeftDeg", sample.getMaxLeftDeg());
            payload.put("maxRightDeg", sample.getMaxRightDeg());
            events.emit("sample", payload);
        } catch (Exception e) {
            Log.w("AlbeToRiding", "sample event lost", e);
        }
        return Unit.INSTANCE;
    };

    // State changes are not throttled, so every active flip reaches the queue.
    private final Function1<Boolean, Unit> stateListener = active -> {
        try {
            JSObject payload = new JSObject();
            payload.put("active", active);
            events.emit("state", payload);
        } catch (Exception e) {
            Log.w("AlbeToRiding", "state event lost", e);
        }
        return Unit.INSTANCE;
    };

    // Each load writes its own listeners into RideService's single slots, replacing whatever a
    // previous plugin instance set; handleOnDestroy relies on that by comparing identities before
    // clearing.
    @Override
    public void load() {
        // Deliver queued events right away when the activity is already started
        if (getActivity().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED)) {
            events.toForeground();
        }
        RideService.setOnSample(sampleListener);
        RideService.setOnState(stateListener);
        // Lean logging is switched on once per plugin load, independent of whether a ride is
        // running.
        RideService.enableLeanLogging(getContext());
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        events.toForeground();
    }

    // Switching to background before the stop proceeds means any event emitted from here on is
    // held by the queue instead of delivered while the activity stops.
    @Override
    protected void handleOnStop() {
        events.toBackground();
        super.handleOnStop();
    }

    @Override
    protected void handleOnDestroy() {
        // Only detach listeners this instance still owns.
        if (RideService.getOnSample() == sampleListener) RideService.setOnSample(null);
        if (RideService.getOnState() == stateListener) RideService.setOnState(null);
        super.handleOnDestroy();
    }

    /** notifications only needs asking on Android 13+; on older builds it counts as granted. */
    private boolean granted(String alias) {
        // TIRAMISU is API 33; on API 32, for example, notifications counts as granted without a
        // check, while location is still read from the real permission state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && "notifications".equals(alias)) {
            return true;
        }
        return getPermissionState(alias) == PermissionState.GRANTED;
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // A repeated start skips the permission checks entirely and resolves with the existing
            // start time.
            if (RideService.getActive()) {
                // Already running: answer with the current start time
                call.resolve(startedAt());
                return;
            }
            List<String> missing = new ArrayList<>();
            if (!granted("location")) missing.add("location");
            if (!granted("notifications")) missing.add("notifications");
            if (!missing.isEmpty()) {
                // Only the missing aliases are requested; if location is already granted and
                // notifications is missing, the callback still starts the ride when notifications
                // is denied, since it only rechecks location.
                requestPermissionForAliases(missing.toArray(new String[0]), call, "afterPermissions");
                return;
            }
            launch(call);
        } catch (Exception e) {
            call.reject("Falha ao iniciar o passeio: " + e.getMessage(), "start_failed");
        }
    }

    @PermissionCallback
    private void afterPermissions(PluginCall call) {
        // A null call means the original call is gone, so there is nothing to settle.
        if (call == null) return;
        try {
            // Location is required; the ride still starts without notifications
            if (!granted("location")) {
                call.reject("Permissão de localização negada", "permission_denied");
                return;
            }
            launch(call);
        } catch (Exception e) {
            call.reject("Falha ao iniciar o passeio: " + e.getMessage(), "start_failed");
        }
    }

    // The active flag is read right after RideService.start returns, so launch counts on start
    // having set it by then; a start that only becomes active later is reported as a failure.
    private void launch(PluginCall call) {
        // If the service did not become active, the call is rejected.
        RideService.start(getContext(), "app");
        if (!RideService.getActive()) {
            call.reject("O Android não deixou iniciar a gravação", "start_failed");
            return;
        }
        call.resolve(startedAt());
    }

    private static JSObject startedAt() {
        JSObject response = new JSObject();
        response.put("startedAt", RideService.startedAt());
        return response;
    }

    @PluginMethod
    public void finish(PluginCall call) {
        try {
            // The ride is serialized by PendingRides.toJson, the same shape pending returns per
            // ride, then reparsed into a JSObject so it nests as an object.
            NativeRide ride = RideService.finish(getContext());
            JSObject response = new JSObject();
            // null when no ride was kept; otherwise the ride as a nested JSObject
            response.put("ride", ride == null ? JSONObject.NULL
                : new JSObject(PendingRides.toJson(ride).toString()));
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Falha ao encerrar o passeio: " + e.getMessage(), "finish_failed");
        }
    }

    /** Service state in one call. */
    @PluginMethod
    public void status(PluginCall call) {
        try {
            boolean active = RideService.getActive();
            JSObject response = new JSObject();
            response.put("active", active);
            long startedAt = RideService.startedAt();
            // Example: active is true but startedAt is 0, so live is false and startedAt is sent
            // as null instead of 0.
            boolean live = active && startedAt > 0L;
            Object origin = RideService.origin();
            // JSONObject.NULL, not Java null, so the keys are present with null values
            response.put("startedAt", live ? Long.valueOf(startedAt) : JSONObject.NULL);
            // origin is reported only while active, so a leftover origin after a ride ends reads
            // as null.
            response.put("origin", !active || origin == null
                ? JSONObject.NULL : origin);
            // Background-location state is included whether or not a ride is active.
            response.put("locationAlways", locationAlwaysGranted());
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Falha ao ler o estado: " + e.getMessage(), "status_failed");
        }
    }

    /** Rides saved on the device that still await confirmation. */
    @PluginMethod
    public void pending(PluginCall call) {
        try {
            JSArray array = new JSArray();
            for (NativeRide ride : PendingRides.list(getContext())) {
                // Each entry uses the same JSON shape as the ride returned by finish.
                array.put(PendingRides.toJson(ride));
            }
            JSObject response = new JSObject();
            response.put("rides", array);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Falha ao ler passeios pendentes: " + e.getMessage(), "pending_failed");
        }
    }

    /** Confirms pending rides by id, removing them from the pending list. */
    @PluginMethod
    public void confirmPending(PluginCall call) {
        try {
            // A missing ids key defaults to an empty array, so remove receives an empty list and
            // the call still resolves.
            JSArray array = call.getArray("ids", new JSArray());
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                // Only entries that optString yields as non-null are kept; the rest are skipped
                // silently instead of rejecting the call.
                String id = array.optString(i, null);
                if (id != null) ids.add(id);
            }
            PendingRides.remove(getContext(), ids);
            call.resolve();
        } catch (Exception e) {
            call.reject("Falha ao confirmar pendentes: " + e.getMessage(), "confirm_failed");
        }
    }

    private JSObject leanState() {
        LeanSource source = LeanPrefs.source(getContext());
        JSObject response = new JSObject();
        response.put("source", source.getId());
        response.put("sensorAvailable", LeanSensor.isAvailable(getContext()));
        // zeroed is looked up for the currently selected source, so switching sources can change
        // it without any new zeroing.
        response.put("zeroed", LeanPrefs.zero(getContext(), source) != null);
        return response;
    }

    /** The selected lean source, whether the sensor exists, and whether it is zeroed. */
    @PluginMethod
    public void leanSource(PluginCall call) {
        try {
            call.resolve(leanState());
        } catch (Exception e) {
            call.reject("Falha ao ler a fonte da inclinação: " + e.getMessage(), "lean_failed");
        }
    }

    /** Picks the source. Ids are validated through LeanSource.fromId. */
    @PluginMethod
    public void setLeanSource(PluginCall call) {
        try {
            String id = call.getString("source");
            LeanSource source = LeanSource.fromId(id);
            // An id is accepted only if it round-trips: the source returned by fromId must carry
            // exactly the requested id, so a null or unmatched id is rejected here.
            if (!source.getId().equals(id)) {
                call.reject("Fonte inválida: " + id, "invalid_source");
                return;
            }
            LeanPrefs.setSource(getContext(), source);
            LeanSensor.log("source chosen in Settings: " + source.getId());
            // The service is notified only after the preference is written, so whatever it reloads
            // already sees the new source.
            RideService.leanSourceChanged();
            call.resolve(leanState());
        } catch (Exception e) {
            call.reject("Falha ao salvar a fonte da inclinação: " + e.getMessage(), "lean_failed");
        }
    }

    /**
     * Takes the zero for the selected sensor source. The call resolves later, from the result
     * callback.
     */
    @PluginMethod
    public void zeroLean(PluginCall call) {
        try {
            LeanSource source = LeanPrefs.source(getContext());
            // Sources that do not use the phone sensor have no zero to take, so the call is
            // refused up front.
            if (!source.getUsesSensor()) {
                call.reject("A inclinação pelo GPS não tem zero", "gps_source");
                return;
            }
            // The call stays pending until this callback runs; each of its three branches settles
            // it exactly once.
            LeanSensor.zero(getContext(), source, result -> {
                if (result == ZeroResult.OK) {
                    // A successful zero is pushed to the running service the same way a source
                    // change is.
                    RideService.leanSourceChanged();
                    JSObject response = new JSObject();
                    response.put("zeroed", true);
                    call.resolve(response);
                } else if (result == ZeroResult.NOT_STILL) {
                    call.reject("O celular não ficou parado", "not_still");
                } else {
                    call.reject("Sem leitura do sensor do celular", "no_sensor");
                }
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            call.reject("Falha ao zerar: " + e.getMessage(), "lean_failed");
        }
    }

    private boolean locationAlwaysGranted() {
        return getPermissionState("locationAlways") == PermissionState.GRANTED;
    }

    /**
     * Requests background location. If regular location is not granted yet, it is requested first.
     * Resolves with whether background location ended up granted.
     */
    @PluginMethod
    public void requestLocationAlways(PluginCall call) {
        // Three paths: already granted resolves at once; regular location missing asks for it
        // first and continues in afterRegularLocation; otherwise background location is requested
        // directly.
        try {
            if (locationAlwaysGranted()) {
                call.resolve(always(true));
                return;
            }
            if (!granted("location")) {
                requestPermissionForAlias("location", call, "afterRegularLocation");
                return;
            }
            requestPermissionForAlias("locationAlways", call, "afterLocationAlways");
        } catch (Exception e) {
            call.reject("Falha ao pedir localização: " + e.getMessage(), "permission_failed");
        }
    }

    // Second step of the chain: a regular-location denial ends it with a rejection, otherwise the
    // background request follows under the same call.
    @PermissionCallback
    private void afterRegularLocation(PluginCall call) {
        if (call == null) return;
        try {
            if (!granted("location")) {
                call.reject("Permissão de localização negada", "permission_denied");
                return;
            }
            requestPermissionForAlias("locationAlways", call, "afterLocationAlways");
        } catch (Exception e) {
            call.reject("Falha ao pedir localização: " + e.getMessage(), "permission_failed");
        }
    }

    // Denial here is not an error: the call resolves with granted false.
    @PermissionCallback
    private void afterLocationAlways(PluginCall call) {
        if (call == null) return;
        try {
            call.resolve(always(locationAlwaysGranted()));
        } catch (Exception e) {
            call.reject("Falha ao pedir localização: " + e.getMessage(), "permission_failed");
        }
    }

    private static JSObject always(boolean granted) {
        JSObject response = new JSObject();
        response.put("granted", granted);
        return response;
    }
}
