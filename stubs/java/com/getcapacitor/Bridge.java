// Stand-in for Capacitor's Bridge: holds the registered plugins, takes calls from the web layer (here
// the console or a test) and hands the system's answers (permissions, activity results, lifecycle)
// back to the plugin that asked. Plugin methods run on the caller's thread; execute() runs off it.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Bridge {
    /** The web layer's listeners for plugin events. */
    public interface EventListener {
        void onEvent(String pluginId, String eventName, JSObject data);
    }

    /** A permission request or started activity waiting for the system's answer. */
    private static final class Pending {
        final PluginHandle handle;
        final PluginCall call;
        final String callbackName;

        Pending(PluginHandle handle, PluginCall call, String callbackName) {
            this.handle = handle;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    private static final int FIRST_REQUEST_CODE = 0x5100;

    private final AppCompatActivity activity;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final List<EventListener> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public Bridge(AppCompatActivity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public PluginHandle getPlugin(String pluginId) {
        return plugins.get(pluginId);
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            PluginHandle handle = new PluginHandle(this, pluginClass);
            plugins.put(handle.getId(), handle);
            handle.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not register " + pluginClass, e);
        }
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return activity.registerForActivityResult(contract, callback);
    }

    // The web layer's side.

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Calls {@code pluginId.methodName(data)} as the web layer does; the answer goes to results. */
    public void callPluginMethod(String pluginId, String methodName, JSObject data, PluginCall.Results results) {
        PluginCall call = new PluginCall(pluginId, methodName, data, results);
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject(pluginId + " plugin is not implemented on android", "UNIMPLEMENTED");
            return;
        }
        handle.invoke(call);
    }

    void sendEvent(String pluginId, String eventName, JSObject data) {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(pluginId, eventName, data);
        }
    }

    // The system's side.

    private SharedPreferences permissionStates() {
        return activity.getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE);
    }

    boolean wasDenied(String permission) {
        return permissionStates().getBoolean(permission, false);
    }

    void requestPermissions(PluginHandle handle, PluginCall call, String[] permissions, String callbackName) {
        List<String> missing = new ArrayList<>(Arrays.asList(permissions));
        missing.removeAll(declaredPermissions());
        if (!missing.isEmpty()) {
            call.reject("Missing the following permissions in AndroidManifest.xml: " + String.join(", ", missing));
            return;
        }
        int code = nextRequestCode++;
        pending.put(code, new Pending(handle, call, callbackName));
        activity.requestPermissions(permissions, code);
    }

    private List<String> declaredPermissions() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions == null ? List.of() : Arrays.asList(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            return List.of();
        }
    }

    /** @return whether the request was one of the bridge's. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Pending request = pending.remove(requestCode);
        if (request == null) return false;
        SharedPreferences.Editor states = permissionStates().edit();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            states.putBoolean(permissions[i], grantResults[i] != PackageManager.PERMISSION_GRANTED);
        }
        states.apply();
        request.handle.callBack(request.callbackName, request.call);
        return true;
    }

    void startActivityForResult(PluginHandle handle, PluginCall call, Intent intent, String callbackName) {
        int code = nextRequestCode++;
        pending.put(code, new Pending(handle, call, callbackName));
        activity.startActivityForResult(intent, code);
    }

    /** @return whether the result was one of the bridge's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending started = pending.remove(requestCode);
        if (started == null) return false;
        started.handle.callBack(started.callbackName, started.call, new ActivityResult(resultCode, data));
        return true;
    }

    public void onStart() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnStart();
    }

    public void onResume() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnResume();
    }

    public void onPause() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnPause();
    }

    public void onStop() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnStop();
    }

    public void onDestroy() {
        for (PluginHandle handle : plugins.values()) handle.getInstance().handleOnDestroy();
        executor.shutdown();
    }
}
