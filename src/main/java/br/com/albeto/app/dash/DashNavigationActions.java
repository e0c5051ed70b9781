/*
 * Opens a chosen navigation app from the WebView. openNavigation maps the JS app id to a package
 * with packageFor, checks that the package is installed, sends the rider to the Play Store when it
 * is not, and otherwise starts the intent GoTo builds for the optional destination. setNavApp uses
 * packageFor the same way, as a list of accepted ids, before saving the id through NavAppPrefs.
 */
package br.com.albeto.app.dash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import br.com.albeto.handlebar.GoTo;
import br.com.albeto.projection.navapp.NavAppPrefs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * The "open a navigation app" bridge: install check, deep-link intent, Play Store
 * fallback, and the saved default navigation app. The intent itself comes from
 * handlebar {@link GoTo}; this class only picks a package.
 */
final class DashNavigationActions {

    private static final String WAZE_PACKAGE = "com.waze";
    private static final String MAPS_PACKAGE = "com.google.android.apps.maps";

    private final Plugin plugin;

    DashNavigationActions(Plugin plugin) {
        this.plugin = plugin;
    }

    /** App id ("waze" / "maps") → package; null ⇒ unknown target. */
    static String packageFor(String app) {
        // Matching is exact and case-sensitive, so "Waze", "" or null all give null; calling
        // equals on the literal makes a null app harmless.
        if ("waze".equals(app)) return WAZE_PACKAGE;
        if ("maps".equals(app)) return MAPS_PACKAGE;
        return null;
    }

    void openNavigation(PluginCall call) {
        try {
            // A missing app defaults to "", which packageFor rejects, so the message then ends
            // with an empty id.
            String app = call.getString("app", "");
            String packageName = packageFor(app);
            if (packageName == null) {
                call.reject("App de navegação inválido: " + app, "open_failed");
                return;
            }
            Context ctx = plugin.getContext();
            PackageManager pm = ctx.getPackageManager();
            try {
                // The return value is ignored; the call serves only as an existence probe that
                // throws NameNotFoundException when the package is absent.
                pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // openPlayStore handles its own failures, so this branch always resolves
                // {opened:false, reason:"not_installed"}, whether or not a store page opened.
                openPlayStore(ctx, packageName);
                JSObject result = new JSObject();
                result.put("opened", false);
                result.put("reason", "not_installed");
                call.resolve(result);
                return;
            }
            // The destination may be null and is passed to GoTo.intent as it is; a null intent
            // from GoTo becomes open_failed.
            Intent intent = GoTo.intent(pm, app, call.getString("destination", null));
            if (intent == null) {
                call.reject("Não foi possível abrir o app de navegação", "open_failed");
                return;
            }
            ctx.startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception e) {
            // Failures from startActivity, such as no activity handling the intent, end here with
            // the same open_failed code as the other rejections.
            call.reject("Não foi possível abrir o app de navegação: " + e.getMessage(), "open_failed");
        }
    }

    /** market://details → store app; https store page as the fallback. */
    private static void openPlayStore(Context ctx, String packageName) {
        try {
            // A market: URI needs a store app to handle it; when none can, startActivity throws
            // and the https page is tried instead.
            Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(market);
        } catch (Exception e) {
            try {
                Intent web = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(web);
            } catch (Exception ignored) {
                // Nothing left to open; the caller still reports "not_installed".
            }
        }
    }

    void setNavApp(PluginCall call) {
        try {
            // Unlike openNavigation there is no default, so a missing app arrives as null and
            // fails the packageFor check.
            String app = call.getString("app");
            if (packageFor(app) == null) {
                // The word invalid_parameter is passed as the rejection message; no separate error
                // code is given, and the same holds for nav_app_failed below.
                call.reject("invalid_parameter");
                return;
            }
            NavAppPrefs.set(plugin.getContext(), app);
            call.resolve();
        } catch (Exception e) {
            call.reject("nav_app_failed");
        }
    }
}
