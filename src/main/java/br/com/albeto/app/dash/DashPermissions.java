/*
 * Decides whether the runtime permissions that start needs are already held. Each alias in ALIASES
 * is checked through the plugin's Capacitor permission state, except aliases whose Android
 * permissions don't exist on the running SDK, which count as granted. allGranted and
 * missingAliases are both built on aliasGranted.
 */
package br.com.albeto.app.dash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

/**
 * The permission-alias list and its probes — what {@code start} requests.
 */
final class DashPermissions {

    /** Every alias {@code start} requests before launching the projection. */
    static final String[] ALIASES = {"location", "nearbyWifi", "notifications", "bluetooth"};

    private final Plugin plugin;

    DashPermissions(Plugin plugin) {
        this.plugin = plugin;
    }

    /** True when the alias's permissions don't exist on the given SDK, so it counts as granted. */
    static boolean notApplicable(String alias, int sdkInt) {
        // The nearbyWifi and notifications permissions exist from TIRAMISU (API 33) and the
        // bluetooth pair from S (API 31); e.g. on SDK 30 all three return true, which leaves only
        // location to check. location never returns true here.
        if (("nearbyWifi".equals(alias) || "notifications".equals(alias))
                && sdkInt < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return "bluetooth".equals(alias) && sdkInt < Build.VERSION_CODES.S;
    }

    boolean aliasGranted(String alias) {
        if (notApplicable(alias, Build.VERSION.SDK_INT)) return true;
        // For an alias with two permissions, such as location or bluetooth, the answer is whatever
        // combined state Capacitor reports for the alias.
        return plugin.getPermissionState(alias) == PermissionState.GRANTED;
    }

    /** The rider granted approximate location but not precise location. */
    boolean approximateLocationOnly() {
        Context ctx = plugin.getContext();
        // Reads the two manifest permissions directly rather than the location alias, so it can
        // tell a coarse-only grant apart from a fine one.
        return ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED;
    }

    boolean allGranted() {
        for (String alias : ALIASES) {
            if (!aliasGranted(alias)) return false;
        }
        return true;
    }

    String[] missingAliases() {
        // Keeps the order of ALIASES; an empty array means nothing is missing, and start then
        // skips the permission request.
        ArrayList<String> missing = new ArrayList<>();
        for (String alias : ALIASES) {
            if (!aliasGranted(alias)) missing.add(alias);
        }
        return missing.toArray(new String[0]);
    }
}
