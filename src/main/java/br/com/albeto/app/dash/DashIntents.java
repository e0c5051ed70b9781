package br.com.albeto.app.dash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Android Auto lookup and settings-screen launches shared by the Dash actions. */
final class DashIntents {
    /** Android Auto's package, the same one the open/info actions target. */
    static final String ANDROID_AUTO = "com.google.android.projection.gearhead";

    private DashIntents() {
    }

    /** Android Auto's versionName, or null when it is not installed (the callers read null as missing). */
    static String androidAutoVersion(Context ctx) {
        try {
            String version = ctx.getPackageManager().getPackageInfo(ANDROID_AUTO, 0).versionName;
            // An installed package without a versionName still counts as installed.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Starts the settings screen named by {@code action} from any context; false when no screen
     * answers, so the callers can try their fallback.
     */
    static boolean startSettings(Context ctx, String action) {
        try {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
