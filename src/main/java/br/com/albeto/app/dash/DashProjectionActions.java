/*
 * Serves the projection side of the Dash bridge. Each method takes a PluginCall, queries or drives
 * AndroidAutoService, DashIntents and the shared DashPermissions, and answers with resolve or
 * reject. Running-state answers start from the map built by state, and status adds optional keys
 * to it. afterPermissions runs once a permission request has finished. It either launches the
 * service or rejects with a code that tells approximate-only location apart from a plain denial.
 * The open methods start settings screens with FLAG_ACTIVITY_NEW_TASK, from the plugin's context.
 */
package br.com.albeto.app.dash;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.navapp.NavAppPrefs;
import br.com.albeto.projection.navapp.NavAppSelector;
import br.com.albeto.projection.video.DashOverlay;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/** Projection lifecycle, Android Auto discovery, status, and permission-completion helpers for the Dash bridge. */
final class DashProjectionActions {
    /**
     * Supplies the Context for every system call in this class.
     */
    private final Plugin plugin;
    /**
     * Shared permission state, read by check for its report and by afterPermissions to decide
     * whether to launch.
     */
    private final DashPermissions permissions;

    DashProjectionActions(Plugin plugin, DashPermissions permissions) {
        this.plugin = plugin;
        this.permissions = permissions;
    }

    /**
     * Base answer shape {running}. launch and stop pass a fixed true or false rather than reading
     * the service, and status fills it from the service flag.
     */
    static JSObject state(boolean running) {
        JSObject ret = new JSObject();
        ret.put("running", running);
        return ret;
    }

    void check(PluginCall call) {
        // A null version means the package is not installed, so androidAutoInstalled is derived
        // from null-ness. androidAutoVersion is still put, as null, in that case.
        String version = DashIntents.androidAutoVersion(plugin.getContext());
        JSObject res = new JSObject();
        res.put("androidAutoInstalled", version != null);
        res.put("androidAutoVersion", version);
        res.put("permissionsOk", permissions.allGranted());
        res.put("running", AndroidAutoService.Companion.getRunning());
        call.resolve(res);
    }

    boolean androidAutoInstalledOrReject(PluginCall call) {
        // Leaves the call untouched when installed. Otherwise it rejects, so a caller must return
        // at once on false or it would settle the call twice.
        if (DashIntents.androidAutoVersion(plugin.getContext()) != null) return true;
        call.reject("Android Auto não está instalado", "android_auto_missing");
        return false;
    }

    /** Launch the service, or reject when permissions/location completion is not acceptable. */
    void afterPermissions(PluginCall call) {
        // Without a pending call there is nothing to answer.
        if (call == null) return;
        // This branch is tested first, so a user who granted only approximate location gets
        // approximate_location and not the generic code. For example, location false with
        // approximate-only true gives approximate_location, while location true with nearbyWifi
        // false gives permission_denied.
        if (!permissions.aliasGranted("location") && permissions.approximateLocationOnly()) {
            call.reject("Só a localização aproximada foi permitida", "approximate_location");
        } else if (permissions.aliasGranted("location") && permissions.aliasGranted("nearbyWifi")) {
            launch(call);
        } else {
            call.reject("Permissão necessária negada", "permission_denied");
        }
    }

    void launch(PluginCall call) {
        try {
            // A start failure is reported with its message and skips the resolve below, so success
            // is only claimed when start returned normally.
            AndroidAutoService.start(plugin.getContext());
        } catch (Exception e) {
            call.reject("Falha ao iniciar o painel: " + e.getMessage(), "start_failed");
            return;
        }
        call.resolve(state(true));
    }

    void stop(PluginCall call) {
        try {
            AndroidAutoService.stop(plugin.getContext());
        } catch (Exception e) {
            // Failures are ignored; the stopped state is reported either way.
        }
        call.resolve(state(false));
    }

    void status(PluginCall call) {
        try {
            JSObject s = state(AndroidAutoService.Companion.getRunning());
            boolean leanOnDash;
            // If the overlay setting cannot be read, status reports leanOnDash as true.
            try { leanOnDash = DashOverlay.isEnabled(plugin.getContext()); }
            catch (Exception e) { leanOnDash = true; }
            s.put("leanOnDash", leanOnDash);
            try {
                // If app() succeeds but getState() throws, navApp is present and appSwitch is
                // missing. Either way the answer is still resolved.
                s.put("navApp", NavAppPrefs.app(plugin.getContext()));
                s.put("appSwitch", NavAppSelector.getState());
            } catch (Exception ignore) {
            }
            call.resolve(s);
        } catch (Exception e) {
            // Reached only when building the base state or putting leanOnDash throws.
            call.reject("status_failed");
        }
    }

    void openAndroidAuto(PluginCall call) {
        try {
            Intent intent = new Intent();
            // Targets one settings activity by explicit class name. Any failure to start it, such
            // as the activity being absent, is rejected with the same android_auto_missing code as
            // the install guard.
            intent.setClassName("com.google.android.projection.gearhead",
                    "com.google.android.projection.gearhead.companion.settings.DefaultSettingsActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível abrir o Android Auto", "android_auto_missing");
        }
    }

    void openOfficialApp(PluginCall call) {
        // Packages are tried in the order officialApps() returns them. The first installed one
        // gets its details screen, and a launch failure there rejects at once without trying later
        // packages.
        for (String pkg : AndroidAutoService.officialApps()) {
            try {
                plugin.getContext().getPackageManager().getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException ignore) {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that package is skipped.
                continue;
            }
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", pkg, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                plugin.getContext().startActivity(intent);
            } catch (Exception e) {
                call.reject("Não foi possível abrir o app oficial", "open_failed");
                return;
            }
            JSObject res = new JSObject();
            res.put("installed", true);
            call.resolve(res);
            return;
        }
        try {
            // Reached when no listed package is installed or the list is empty. It opens the
            // general app list and reports installed false.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.getContext().startActivity(intent);
        } catch (Exception e) {
            call.reject("Não foi possível abrir a lista de apps", "open_failed");
            return;
        }
        JSObject res = new JSObject();
        res.put("installed", false);
        call.resolve(res);
    }

    void openAndroidAutoInfo(PluginCall call) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the app details page of the hard-coded package, not a particular activity
            // inside it.
            intent.setData(Uri.fromParts("package", "com.google.android.projection.gearhead", null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível abrir o Android Auto", "android_auto_missing");
        }
    }
}
