// Stand-in for Capacitor's Plugin base class: the members the app's plugins use, doing the work
// through the Android framework (runtime permissions by alias, activity results, events).
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import androidx.appcompat.app.AppCompatActivity;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.util.ArrayList;
import java.util.List;

public class Plugin {
    protected Bridge bridge;
    protected PluginHandle handle;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public void setPluginHandle(PluginHandle handle) {
        this.handle = handle;
    }

    public void load() {}

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** The alias's strings from {@code @CapacitorPlugin}, or null for an unknown alias. */
    String[] permissionStrings(String alias) {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : info.permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return null;
    }

    /**
     * Granted when every string of the alias is; denied once a request was refused; prompt (with
     * rationale when the system asks for one) before that. Null for an unknown alias.
     */
    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (strings == null) return null;
        PermissionState state = PermissionState.GRANTED;
        for (String permission : strings) {
            if (getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) continue;
            if (getActivity().shouldShowRequestPermissionRationale(permission)) {
                state = PermissionState.PROMPT_WITH_RATIONALE;
            } else if (bridge.wasDenied(permission)) {
                return PermissionState.DENIED;
            } else {
                state = PermissionState.PROMPT;
            }
        }
        return state;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        requestPermissionForAliases(new String[] {alias}, call, callbackName);
    }

    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> strings = new ArrayList<>();
        for (String alias : aliases) {
            String[] permissions = permissionStrings(alias);
            if (permissions == null) {
                call.reject("Permission alias not defined: " + alias);
                return;
            }
            for (String permission : permissions) strings.add(permission);
        }
        bridge.requestPermissions(handle, call, strings.toArray(new String[0]), callbackName);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(handle, call, intent, callbackName);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        // retainUntilConsumed is ignored in this stub and the event goes to the bridge at once,
        // unlike Capacitor, which keeps a retained event until a listener for it is added.
        bridge.sendEvent(handle.getId(), eventName, data);
    }

    protected void handleOnStart() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}
}
