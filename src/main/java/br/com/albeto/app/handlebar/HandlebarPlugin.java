/*
 * Exposes the handlebar gesture settings to the web layer through Capacitor. Most methods read or
 * write a value held in HandlebarPrefs (the gesture-to-action bindings, the button mode, the
 * autoplay block or the home destination) and answer with a fresh snapshot rebuilt from those
 * preferences. load creates the CalibrationMode and registers this instance's gesture listener on
 * the shared HandlebarEvents object. handleOnDestroy stops calibration on the main thread and
 * clears that listener only if it is still this instance's. Microphone permission is requested
 * when a rebound action needs it, and requestOverlay opens the system overlay settings screen.
 */
package br.com.albeto.app.handlebar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import br.com.albeto.autoconnect.AutoConnect;
import br.com.albeto.handlebar.CalibrationMode;
import br.com.albeto.handlebar.HandlebarAction;
import br.com.albeto.handlebar.HandlebarEvents;
import br.com.albeto.handlebar.HandlebarGesture;
import br.com.albeto.handlebar.HandlebarMap;
import br.com.albeto.handlebar.HandlebarMode;
import br.com.albeto.handlebar.HandlebarPrefs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Bridge between the handlebar buttons screen and the stored
 * gesture -> action map. While [CalibrationMode] is running, every detected
 * gesture is forwarded to the screen as a "gesture" event.
 */
@CapacitorPlugin(
  name = "Handlebar",
  permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class HandlebarPlugin extends Plugin {

  // Main-looper handler: calibration start, stop and the destroy-time stop all run through it, so
  // CalibrationMode is driven from the main thread.
  private final Handler main = new Handler(Looper.getMainLooper());
  // Set in load; startCalibration and stopCalibration use it without a null check, so they rely on
  // load having run first, and a failure there surfaces as a "failed" reject.
  private CalibrationMode calibration;

  /** Emitted while the screen is listening: {gesture, action}. */
  private final Function2<String, String, Unit> gestureListener = (gesture, action) -> {
    JSObject data = new JSObject();
    data.put("gesture", gesture);
    data.put("action", action);
    notifyListeners("gesture", data);
    // A Kotlin Function2 must return Unit, so the Java lambda returns Unit.INSTANCE after emitting
    // the event.
    return Unit.INSTANCE;
  };

  @Override public void load() {
    calibration = new CalibrationMode(getContext());
    // HandlebarEvents holds one listener through setListener, so this replaces any previous one;
    // handleOnDestroy compares identity before clearing it.
    HandlebarEvents.INSTANCE.setListener(gestureListener);
  }

  @Override protected void handleOnDestroy() {
    // Posted rather than called directly so stop runs on the main thread like start; the null
    // check covers a destroy that happens before load.
    if (calibration != null) main.post(calibration::stop);
    // Identity check, so a listener installed later by another instance is left in place.
    if (HandlebarEvents.INSTANCE.getListener() == gestureListener) {
      HandlebarEvents.INSTANCE.setListener(null);
    }
    super.handleOnDestroy();
  }

  private boolean microphoneOk() {
    return getPermissionState("microphone") == PermissionState.GRANTED;
  }

  /**
   * `true` quando a sobreposição ([Settings.canDrawOverlays]) está liberada
   * ou há uma moto salva no [AutoConnect].
   */
  private static boolean opensWithAppClosed(Context context) {
    boolean overlay = false;
    boolean headless = false;
    // Each check has its own try, so an exception in one leaves only that flag false. For example,
    // overlay denied plus a saved bike address still gives true.
    try { overlay = Settings.canDrawOverlays(context); } catch (Exception ignored) { }
    try { headless = AutoConnect.bikeAddress(context) != null; } catch (Exception ignored) { }
    return overlay || headless;
  }

  // Builds the snapshot that every map-returning method resolves with: one item per
  // HandlebarGesture value in enum order, carrying its current action, its default and whether it
  // was seen, plus home, calibration, microphone and opens-with-app-closed status.
  private JSObject mapJs() {
    Context ctx = getContext();
    // Read once before the loop; each item only checks membership in this set.
    Set<HandlebarGesture> seen = HandlebarPrefs.seen(ctx);
    JSArray items = new JSArray();
    for (HandlebarGesture g : HandlebarGesture.values()) {
      JSObject item = new JSObject();
      item.put("gesture", g.name());
      item.put("action", HandlebarPrefs.action(ctx, g).name());
      item.put("default", HandlebarPrefs.defaultAction(g).name());
      item.put("seen", seen.contains(g));
      items.put(item);
    }
    JSObject out = new JSObject();
    out.put("items", items);
    Object home = HandlebarPrefs.home(ctx);
    // JSObject.NULL keeps the "home" key present as JSON null when nothing is stored, instead of
    // dropping the key.
    out.put("home", home == null ? JSObject.NULL : home);
    // Reports false while calibration has not been created yet.
    out.put("calibrating", calibration != null && calibration.getCalibrating());
    out.put("microphoneOk", microphoneOk());
    out.put("opensWithAppClosed", opensWithAppClosed(ctx));
    return out;
  }

  @PluginMethod
  public void map(PluginCall call) {
    try {
      call.resolve(mapJs());
    } catch (Exception e) {
      call.reject("Falha ao ler os botões do guidão: " + e.getMessage(), "failed");
    }
  }

  private JSObject modeJs() {
    JSObject out = new JSObject();
    out.put("mode", HandlebarPrefs.mode(getContext()).getId());
    return out;
  }

  /** Modo dos botões: `music` ou `navigate`. */
  @PluginMethod
  public void mode(PluginCall call) {
    try {
      call.resolve(modeJs());
    } catch (Exception e) {
      call.reject("Falha ao ler o modo dos botões: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void setMode(PluginCall call) {
    try {
      String modeId = call.getString("mode");
      // Only the exact ids "music" and "navigate" pass; null, other strings or different case are
      // rejected as "invalid" before HandlebarMode.fromId is called.
      if (!"music".equals(modeId) && !"navigate".equals(modeId)) {
        call.reject("Modo desconhecido", "invalid");
        return;
      }
      HandlebarPrefs.setMode(getContext(), HandlebarMode.fromId(modeId));
      call.resolve(modeJs());
    } catch (Exception e) {
      call.reject("Falha ao salvar o modo dos botões: " + e.getMessage(), "failed");
    }
  }

  private JSObject blockAutoplayJs() {
    JSObject out = new JSObject();
    out.put("block", HandlebarPrefs.blockAutoplay(getContext()));
    return out;
  }

  /** Toggle "Bloquear autoplay": `{block}`. */
  @PluginMethod
  public void blockAutoplay(PluginCall call) {
    try {
      call.resolve(blockAutoplayJs());
    } catch (Exception e) {
      call.reject("Falha ao ler o bloqueio de autoplay: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void setBlockAutoplay(PluginCall call) {
    try {
      // getBoolean gives null when "block" is absent or not a boolean, and that case is rejected
      // instead of being stored.
      Boolean block = call.getBoolean("block");
      if (block == null) {
        call.reject("Valor desconhecido", "invalid");
        return;
      }
      HandlebarPrefs.setBlockAutoplay(getContext(), block);
      call.resolve(blockAutoplayJs());
    } catch (Exception e) {
      call.reject("Falha ao salvar o bloqueio de autoplay: " + e.getMessage(), "failed");
    }
  }

  /** Rebinds one gesture; asks for the microphone when the new action needs it. */
  @PluginMethod
  public void setAction(PluginCall call) {
    try {
      HandlebarGesture gesture = HandlebarMap.INSTANCE.gestureFromName(call.getString("gesture"));
      HandlebarAction action = HandlebarMap.INSTANCE.actionFromName(call.getString("action"));
      // Both lookups return null for unknown names, and either null rejects the call without
      // saving anything.
      if (gesture == null || action == null) {
        call.reject("Gesto ou ação desconhecidos", "invalid");
        return;
      }
      // The binding is saved before the permission check, so a denied microphone prompt still
      // leaves the new action stored.
      HandlebarPrefs.setAction(getContext(), gesture, action);
      if (HandlebarMap.INSTANCE.needsMicrophone(action) && !microphoneOk()) {
        // The call is then answered by afterMicrophoneForMap, not here.
        requestPermissionForAlias("microphone", call, "afterMicrophoneForMap");
        return;
      }
      call.resolve(mapJs());
    } catch (Exception e) {
      call.reject("Falha ao salvar o botão: " + e.getMessage(), "failed");
    }
  }

  @PermissionCallback
  private void afterMicrophoneForMap(PluginCall call) {
    try {
      // Resolves whatever the user chose; the snapshot's microphoneOk field tells the screen
      // whether the permission was granted.
      call.resolve(mapJs());
    } catch (Exception e) {
      call.reject("Falha ao ler os botões do guidão: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void restoreDefaults(PluginCall call) {
    try {
      HandlebarPrefs.restoreDefaults(getContext());
      call.resolve(mapJs());
    } catch (Exception e) {
      call.reject("Falha ao restaurar: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void startCalibration(PluginCall call) {
    // The call is answered from the posted task, after start has run on the main thread; any
    // exception from start, including a null calibration, becomes a "failed" reject.
    main.post(() -> {
      try {
        calibration.start();
        JSObject out = new JSObject();
        out.put("calibrating", true);
        call.resolve(out);
      } catch (Exception e) {
        call.reject("Falha ao escutar os botões: " + e.getMessage(), "failed");
      }
    });
  }

  @PluginMethod
  public void stopCalibration(PluginCall call) {
    main.post(() -> {
      try {
        calibration.stop();
        call.resolve();
      } catch (Exception e) {
        call.reject("Falha ao parar: " + e.getMessage(), "failed");
      }
    });
  }

  /** Saves the home destination and answers with the stored value. */
  @PluginMethod
  public void setHome(PluginCall call) {
    try {
      // A missing destination is stored as an empty string. home(call) then resolves the same call
      // with the value read back from HandlebarPrefs, not with the argument.
      HandlebarPrefs.setHome(getContext(), call.getString("destination", ""));
      home(call);
    } catch (Exception e) {
      call.reject("Falha ao salvar a Casa: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void home(PluginCall call) {
    try {
      Object home = HandlebarPrefs.home(getContext());
      JSObject out = new JSObject();
      out.put("destination", home == null ? JSObject.NULL : home);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Falha ao ler a Casa: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void requestMicrophone(PluginCall call) {
    // When permission is already granted, the call is answered at once with no prompt; otherwise
    // afterMicrophone answers it after the system dialog closes.
    if (microphoneOk()) { resolveMicrophone(call); return; }
    requestPermissionForAlias("microphone", call, "afterMicrophone");
  }

  @PermissionCallback
  private void afterMicrophone(PluginCall call) {
    resolveMicrophone(call);
  }

  private void resolveMicrophone(PluginCall call) {
    JSObject out = new JSObject();
    // Read at answer time, so it is false after a denial.
    out.put("granted", microphoneOk());
    call.resolve(out);
  }

  /**
   * Opens the system "appear on top of other apps" screen for this app so
   * the overlay permission can be granted there.
   */
  @PluginMethod
  public void requestOverlay(PluginCall call) {
    try {
      // The package: URI opens the overlay settings page for this app rather than the full list of
      // apps.
      Uri pack = Uri.parse("package:" + getContext().getPackageName());
      Intent open = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pack);
      // NEW_TASK is required because the activity is started from the plugin's Context rather than
      // from an Activity.
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(open);
      // Resolves as soon as the screen is launched, without the user's choice; the screen must
      // read map again to see the updated opensWithAppClosed value.
      call.resolve();
    } catch (Exception e) {
      call.reject("Não deu para abrir a permissão de sobrepor", "failed");
    }
  }
}
