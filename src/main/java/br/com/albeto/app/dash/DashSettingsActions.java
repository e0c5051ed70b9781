/*
 * Serves display and media settings to the Dash bridge. Each method reads or writes a persisted
 * setting through DashOverlay, MediaMirror or MapThemeSettings and answers with the resulting
 * value, or it opens a system settings screen. Setters check their parameter first and reject with
 * invalid_parameter before writing anything. Any other exception becomes a reject carrying a
 * per-feature code. Rail card reads and writes all answer through railCardState, so callers get
 * the same shape either way.
 */
package br.com.albeto.app.dash;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import br.com.albeto.media.MediaMirror;
import br.com.albeto.night.MapTheme;
import br.com.albeto.night.MapThemeSettings;
import br.com.albeto.projection.profile.RailItem;
import br.com.albeto.projection.video.DashOverlay;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

/** Dash display settings and onboarding support actions that do not change projection lifecycle. */
final class DashSettingsActions {
    /**
     * Supplies the Context for every settings read, write and activity launch.
     */
    private final Plugin plugin;

    DashSettingsActions(Plugin plugin) { this.plugin = plugin; }

    /**
     * Accepts exactly two ids. The literal sits on the left of equals, so a null value returns
     * false instead of throwing.
     */
    static boolean isLayoutId(String value) { return "margin".equals(value) || "insets".equals(value); }

    void isMediaMirrorAllowed(PluginCall call) {
        try {
            JSObject res = new JSObject();
            res.put("allowed", MediaMirror.isAllowed(plugin.getContext()));
            call.resolve(res);
        } catch (Exception e) {
            call.reject("media_mirror_failed");
        }
    }

    void openMediaMirrorSettings(PluginCall call) {
        try {
            // Opens the general notification listener list, not this app's own entry.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            plugin.getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível abrir o acesso às notificações", "open_failed");
        }
    }

    void nowPlayingStatus(PluginCall call) {
        try {
            JSObject res = new JSObject();
            // Two independent facts: the overlay switch can be on while notification access is
            // still missing.
            res.put("enabled", DashOverlay.isNowPlayingEnabled(plugin.getContext()));
            res.put("access", MediaMirror.isAllowed(plugin.getContext()));
            call.resolve(res);
        } catch (Exception e) {
            call.reject("now_playing_failed");
        }
    }

    void setNowPlaying(PluginCall call) {
        try {
            Boolean enabled = call.getBoolean("enabled");
            // A missing enabled flag is rejected before anything is stored.
            if (enabled == null) { call.reject("invalid_parameter"); return; }
            DashOverlay.setNowPlayingEnabled(plugin.getContext(), enabled);
            JSObject res = new JSObject();
            res.put("enabled", enabled);
            // Access is read again here only for reporting, because the setter does not change it.
            res.put("access", MediaMirror.isAllowed(plugin.getContext()));
            call.resolve(res);
        } catch (Exception e) {
            call.reject("now_playing_failed");
        }
    }

    /**
     * Builds {enabled, items}, where items holds the ids of railCardItems in their returned order.
     */
    private JSObject railCardState() {
        JSObject res = new JSObject();
        res.put("enabled", DashOverlay.isRailCardEnabled(plugin.getContext()));
        JSArray items = new JSArray();
        for (RailItem v : DashOverlay.railCardItems(plugin.getContext())) items.put(v.getId());
        res.put("items", items);
        return res;
    }

    void railCardStatus(PluginCall call) {
        try { call.resolve(railCardState()); } catch (Exception e) { call.reject("rail_card_failed"); }
    }

    void setRailCard(PluginCall call) {
        try {
            Boolean enabled = call.getBoolean("enabled");
            if (enabled == null) { call.reject("invalid_parameter"); return; }
            DashOverlay.setRailCardEnabled(plugin.getContext(), enabled);
            // Answers with the state read back after the write, so the caller sees what was
            // stored.
            call.resolve(railCardState());
        } catch (Exception e) {
            call.reject("rail_card_failed");
        }
    }

    void setRailCardItems(PluginCall call) {
        try {
            JSArray raw = call.getArray("items");
            if (raw == null) { call.reject("invalid_parameter"); return; }
            List<String> ids = new ArrayList<>();
            // Entries are read with a null fallback and passed on in order, keeping the list's
            // length.
            for (int i = 0; i < raw.length(); i++) ids.add(raw.optString(i, null));
            DashOverlay.setRailCardItems(plugin.getContext(), ids);
            call.resolve(railCardState());
        } catch (Exception e) {
            call.reject("rail_card_failed");
        }
    }

    void openNowPlayingSettings(PluginCall call) {
        try {
            Intent intent;
            // From API level R the detail screen for this app's listener component is opened, with
            // the component passed as a flattened name. Older versions get the general list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent = new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                intent.putExtra(
                    "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    new ComponentName(
                        plugin.getContext().getPackageName(),
                        "br.com.albeto.app.media.MediaNotificationListener"
                    ).flattenToString()
                );
            } else {
                intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                plugin.getContext().startActivity(intent);
            } catch (Exception e) {
                // If the detail screen cannot start, the general list is tried. If that also
                // fails, the outer catch rejects. Resolving means a screen was started, not that
                // access was granted.
                Intent fallback = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                plugin.getContext().startActivity(fallback);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível abrir o acesso às notificações", "open_failed");
        }
    }

    void setLeanOnDash(PluginCall call) {
        try {
            Boolean enabled = call.getBoolean("enabled");
            if (enabled == null) { call.reject("invalid_parameter"); return; }
            // Resolves with no value. The stored flag is what DashProjectionActions.status reports
            // as leanOnDash.
            DashOverlay.setEnabled(plugin.getContext(), enabled);
            call.resolve();
        } catch (Exception e) {
            call.reject("overlay_failed");
        }
    }

    void dashLayout(PluginCall call) {
        try {
            JSObject res = new JSObject();
            res.put("layout", DashOverlay.layout(plugin.getContext()).getId());
            call.resolve(res);
        } catch (Exception e) {
            call.reject("layout_failed");
        }
    }

    void setDashLayout(PluginCall call) {
        try {
            String id = call.getString("layout");
            // A missing or unknown layout id is rejected before setLayout is called.
            if (!isLayoutId(id)) { call.reject("invalid_parameter"); return; }
            JSObject res = new JSObject();
            // The id returned comes from the layout object that setLayout gives back.
            res.put("layout", DashOverlay.setLayout(plugin.getContext(), id).getId());
            call.resolve(res);
        } catch (Exception e) {
            call.reject("layout_failed");
        }
    }

    void mapTheme(PluginCall call) {
        try {
            JSObject res = new JSObject();
            res.put("theme", MapThemeSettings.theme(plugin.getContext()).getKey());
            // Reports whether night styling applies right now, alongside the chosen theme key.
            res.put("nightNow", MapThemeSettings.isNightNow(plugin.getContext()));
            call.resolve(res);
        } catch (Exception e) {
            call.reject("map_theme_failed");
        }
    }

    void setMapTheme(PluginCall call) {
        try {
            MapTheme theme = MapTheme.fromKey(call.getString("theme"));
            // A null result from fromKey, for an unknown or missing key, is rejected before
            // anything is saved.
            if (theme == null) { call.reject("invalid_parameter"); return; }
            // The night-now flag returned by set is used for the answer, so no second read is
            // needed.
            boolean nightNow = MapThemeSettings.set(plugin.getContext(), theme);
            JSObject res = new JSObject();
            res.put("theme", theme.getKey());
            res.put("nightNow", nightNow);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("map_theme_failed");
        }
    }
}
