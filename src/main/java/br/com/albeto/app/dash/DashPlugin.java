/*
 * Capacitor plugin named "Dash" that exposes the dash features to the WebView and forwards each
 * method to a collaborator object; every collaborator is created with this plugin, so they share
 * its context and permission state. It also pushes the "log", "state" and "bike" events from the
 * projection service and BikeIdentity to JS through ForegroundEvents, which the lifecycle
 * callbacks switch between foreground and background. Listeners are hooked up in load and removed
 * in handleOnDestroy only if they are still this instance's own. start and scanDashQr may first
 * ask for permissions, and their results come back through @PermissionCallback methods.
 */
package br.com.albeto.app.dash;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;

import br.com.albeto.app.bridge.ForegroundEvents;
import br.com.albeto.app.qr.QrScannerActivity;
import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.dash.BikeIdentity;
import br.com.albeto.projection.dash.SeenBike;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The `Dash` Capacitor bridge.
 * <p>
 * Each member is a <b>facade</b>: it delegates one action to a {@code Dash*Actions}
 * collaborator (package-private, one concern each). The {@code @PluginMethod}
 * annotations and names are the JS contract.
 */
@CapacitorPlugin(
        name = "Dash",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }),
                @Permission(alias = "nearbyWifi", strings = Manifest.permission.NEARBY_WIFI_DEVICES),
                @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
                @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
                @Permission(alias = "bluetooth", strings = {
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                })
        }
)
public class DashPlugin extends Plugin {

    /**
     * How many "log" events are held for the WebView while it is in the background;
     * the latest "bike" event is held too.
     */
    private static final int HELD_LOG_LINES = 200;

    // Field initialisers run in declaration order, so permissions already exists when projection
    // receives it.
    private final DashPermissions permissions = new DashPermissions(this);
    private final DashProjectionActions projection = new DashProjectionActions(this, permissions);
    private final DashBikeActions bikes = new DashBikeActions(this);
    private final DashWifiActions wifi = new DashWifiActions(this);
    private final DashBluetoothActions bluetooth = new DashBluetoothActions(this);
    private final DashNavigationActions navigation = new DashNavigationActions(this);
    private final DashSettingsActions settings = new DashSettingsActions(this);
    private final DashLogSharing logSharing = new DashLogSharing(this);

    /** Foreground/background bridging for the plugin's events — see {@link ForegroundEvents}. */
    private final ForegroundEvents<JSObject> events = new ForegroundEvents<JSObject>(this::notifyListeners)
            .keepLast("log", HELD_LOG_LINES)
            .keepLast("bike", 1);

    // Kept in a field so handleOnDestroy can check by identity whether this listener is still the
    // installed hook; each service line becomes a "log" event carrying {line}.
    private final Function1<String, Unit> logListener = line -> {
        JSObject data = new JSObject();
        data.put("line", line);
        events.emit("log", data);
        return Unit.INSTANCE;
    };

    // The payload for the running flag is built by DashProjectionActions.state, so the JS "state"
    // event and that helper share one shape.
    private final Function1<Boolean, Unit> stateListener = running -> {
        events.emit("state", DashProjectionActions.state(running));
        return Unit.INSTANCE;
    };

    private final Function1<SeenBike, Unit> bikeListener = bike -> {
        // Never let a throw escape into BikeIdentity's callback.
        try {
            events.emit("bike", DashBikeActions.currentBikeJs(bike));
        } catch (Exception e) {
            // The failure is only logged: the bike event is dropped and the callback still returns
            // normally.
            Log.w("AlbeToDash", "bike event lost", e);
        }
        return Unit.INSTANCE;
    };

    @Override
    public void load() {
        // The activity may already be started when load() runs, so handleOnStart()
        // won't fire to flush held events — flush here.
        if (getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            events.toForeground();
        }
        // The hooks are single static slots on the service companion and the BikeIdentity
        // singleton, so setting them replaces any listener from an earlier plugin instance.
        AndroidAutoService.Companion.setOnLog(logListener);
        AndroidAutoService.Companion.setOnRunningChanged(stateListener);
        BikeIdentity.INSTANCE.setOnBike(bikeListener);
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // Runs after super so the base start handling is done before held events are released to
        // JS.
        events.toForeground();
    }

    @Override
    protected void handleOnStop() {
        // Switches to background before the base stop handling runs, so events emitted from then
        // on go to the hold buffers.
        events.toBackground();
        super.handleOnStop();
    }

    @Override
    protected void handleOnDestroy() {
        // Only clear the hooks that still point at this instance's listeners.
        if (AndroidAutoService.Companion.getOnLog() == logListener) {
            AndroidAutoService.Companion.setOnLog(null);
        }
        if (AndroidAutoService.Companion.getOnRunningChanged() == stateListener) {
            AndroidAutoService.Companion.setOnRunningChanged(null);
        }
        if (BikeIdentity.INSTANCE.getOnBike() == bikeListener) {
            BikeIdentity.INSTANCE.setOnBike(null);
        }
        super.handleOnDestroy();
    }

    @PluginMethod
    public void check(PluginCall call) { projection.check(call); }

    @PluginMethod
    public void start(PluginCall call) {
        // Runs before the install check and the permission request, so the active bike is noted
        // even when start rejects or waits for permissions.
        wifi.noteActiveBike(call);
        // On false the collaborator has already rejected the call, so returning is all that is
        // left.
        if (!projection.androidAutoInstalledOrReject(call)) return;
        // Request any missing permission aliases before launching.
        String[] missing = permissions.missingAliases();
        if (missing.length > 0) {
            // Capacitor saves the call and passes it to afterPermissions once the rider answers;
            // the launch continues there. camera is not in ALIASES, so start never asks for it.
            requestPermissionForAliases(missing, call, "afterPermissions");
            return;
        }
        // Reached only when every alias is granted or does not apply on this SDK.
        projection.launch(call);
    }

    @PermissionCallback
    private void afterPermissions(PluginCall call) { projection.afterPermissions(call); }

    @PluginMethod
    public void stop(PluginCall call) { projection.stop(call); }

    @PluginMethod
    public void status(PluginCall call) { projection.status(call); }

    @PluginMethod
    public void openAndroidAuto(PluginCall call) { projection.openAndroidAuto(call); }

    @PluginMethod
    public void openOfficialApp(PluginCall call) { projection.openOfficialApp(call); }

    @PluginMethod
    public void openAndroidAutoInfo(PluginCall call) { projection.openAndroidAutoInfo(call); }

    @PluginMethod
    public void catalog(PluginCall call) { bikes.catalog(call); }

    @PluginMethod
    public void currentBike(PluginCall call) { bikes.currentBike(call); }

    @PluginMethod
    public void seenBikes(PluginCall call) { bikes.seenBikes(call); }

    @PluginMethod
    public void bikeWifi(PluginCall call) { wifi.bikeWifi(call); }

    // Scan the dash's QR code. Asks for the camera on first use, then opens the
    // scanner activity.
    @PluginMethod
    public void scanDashQr(PluginCall call) {
        // Only the camera alias gates scanning; the aliases start uses are not checked here.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "afterCameraPermission");
            return;
        }
        openQrScanner(call);
    }

    @PermissionCallback
    private void afterCameraPermission(PluginCall call) {
        // Reads the state again rather than trusting the request, so a denial or a dismissed
        // dialog both reject camera_permission.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            openQrScanner(call);
        } else {
            call.reject("Permita a câmera para ler o QR do painel", "camera_permission");
        }
    }

    private void openQrScanner(PluginCall call) {
        try {
            // "qrScanned" names the @ActivityCallback below; the ActivityResult, including a
            // cancelled scan, goes to wifi.qrScanned as it is.
            startActivityForResult(call, new Intent(getContext(), QrScannerActivity.class), "qrScanned");
        } catch (Exception e) {
            call.reject("Leitor de QR indisponível: " + e.getMessage(), "qr_unavailable");
        }
    }

    @ActivityCallback
    private void qrScanned(PluginCall call, ActivityResult result) { wifi.qrScanned(call, result); }

    @PluginMethod
    public void forgetBike(PluginCall call) { wifi.forgetBike(call); }

    @PluginMethod
    public void openWifiSettings(PluginCall call) { wifi.openWifiSettings(call); }

    // The JS names bluetoothStatus and enableBluetooth map to status and enable on the bluetooth
    // collaborator.
    @PluginMethod
    public void bluetoothStatus(PluginCall call) { bluetooth.status(call); }

    @PluginMethod
    public void enableBluetooth(PluginCall call) { bluetooth.enable(call); }

    // Open the chosen navigation app; resolves {opened:false, reason:"not_installed"}
    // and opens the Play Store when it is missing.
    @PluginMethod
    public void openNavigation(PluginCall call) { navigation.openNavigation(call); }

    // Persist the default navigation app. Rejects invalid_parameter for an unknown app id.
    @PluginMethod
    public void setNavApp(PluginCall call) { navigation.setNavApp(call); }

    // This and the settings methods below forward the call as it is to DashSettingsActions, which
    // reads the parameters and resolves or rejects.
    @PluginMethod
    public void isMediaMirrorAllowed(PluginCall call) { settings.isMediaMirrorAllowed(call); }

    @PluginMethod
    public void openMediaMirrorSettings(PluginCall call) { settings.openMediaMirrorSettings(call); }

    @PluginMethod
    public void nowPlayingStatus(PluginCall call) { settings.nowPlayingStatus(call); }

    @PluginMethod
    public void setNowPlaying(PluginCall call) { settings.setNowPlaying(call); }

    @PluginMethod
    public void openNowPlayingSettings(PluginCall call) { settings.openNowPlayingSettings(call); }

    @PluginMethod
    public void railCardStatus(PluginCall call) { settings.railCardStatus(call); }

    @PluginMethod
    public void setRailCard(PluginCall call) { settings.setRailCard(call); }

    @PluginMethod
    public void setRailCardItems(PluginCall call) { settings.setRailCardItems(call); }

    @PluginMethod
    public void setLeanOnDash(PluginCall call) { settings.setLeanOnDash(call); }

    @PluginMethod
    public void dashLayout(PluginCall call) { settings.dashLayout(call); }

    @PluginMethod
    public void setDashLayout(PluginCall call) { settings.setDashLayout(call); }

    @PluginMethod
    public void mapTheme(PluginCall call) { settings.mapTheme(call); }

    @PluginMethod
    public void setMapTheme(PluginCall call) { settings.setMapTheme(call); }

    // "Enviar ao desenvolvedor": open the share sheet with one file carrying the
    // current log (header + file sink).
    @PluginMethod
    public void shareDashLog(PluginCall call) { logSharing.share(call); }

    // "Salvar no celular": copy the same log into the public Downloads folder.
    // Resolves {shared}; a failed write rejects save_failed.
    @PluginMethod
    public void saveDashLog(PluginCall call) { logSharing.saveToDownloads(call); }
}
