/*
 * Starts, retunes and stops MusicSync light effects from the web layer. start validates
 * effectFollow, gets the LedController from the "Devices" plugin and keeps only the requested
 * lights that are connected. It then follows a fixed chain: microphone permission
 * (afterMicrophone), then the screen-capture consent activity (askConsent, afterConsent), then
 * MusicSync.start with the consent result. The connected lights are checked again after consent,
 * so a light that disconnected during the dialogs is dropped. update and stop forward directly;
 * status and the "state" event both go through toJs. load registers one state listener on
 * MusicSync, which is cleared on destroy only if it is still this instance's.
 */
package br.com.albeto.app.music;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import br.com.albeto.accessory.LedController;
import br.com.albeto.accessory.music.EffectFollow;
import br.com.albeto.accessory.music.MusicSync;
import br.com.albeto.accessory.music.MusicSyncState;
import br.com.albeto.app.bridge.PluginArgs;
import br.com.albeto.app.devices.DevicesPlugin;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;

/**
 * Capacitor bridge over [MusicSync]: asks for the microphone and the audio
 * capture consent, picks the connected lights from the "Devices" plugin and
 * forwards start/update/stop calls and state events.
 */
@CapacitorPlugin(
  name = "MusicSync",
  permissions = { @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone") }
)
public class MusicSyncPlugin extends Plugin {

  // Exceptions from toJs or notifyListeners are logged and dropped so they never reach MusicSync's
  // callback. The lambda returns Unit.INSTANCE because a Kotlin Function1 needs a return value.
  private final Function1<MusicSyncState, Unit> stateListener = state -> {
    try { notifyListeners("state", toJs(state)); }
    catch (Exception e) { Log.w("AlbeToMusicSync", "state event lost", e); }
    return Unit.INSTANCE;
  };

  @Override public void load() {
    MusicSync.setListener(stateListener);
  }

  @Override protected void handleOnDestroy() {
    // Identity check, so a listener set later by another instance is kept.
    if (MusicSync.getListener() == stateListener) MusicSync.setListener(null);
    super.handleOnDestroy();
  }

  @PluginMethod
  public void start(PluginCall call) {
    try {
      // Checks run from cheapest to most intrusive: argument, then lights, then permission, then
      // the consent dialog.
      if (badEffectFollow(call)) {
        call.reject(PluginArgs.missing("effectFollow"), "invalid_argument");
        return;
      }
      LedController devices = ledController();
      if (devices == null) {
        call.reject("Luzes indisponíveis", "devices_unavailable");
        return;
      }
      // The controller is attached before the connectivity check, so it stays attached even when
      // the call is then rejected with no_devices.
      MusicSync.attachLed(devices);
      // A missing or empty "addresses" array gives an empty list, which is rejected here before
      // any permission prompt.
      if (connected(devices, addresses(call)).isEmpty()) {
        call.reject("Nenhuma luz conectada", "no_devices");
        return;
      }
      if (getPermissionState("microphone") != PermissionState.GRANTED) {
        requestPermissionForAlias("microphone", call, "afterMicrophone");
        return;
      }
      askConsent(call);
    } catch (Exception e) {
      call.reject("Falha ao iniciar: " + e.getMessage(), "start_failed");
    }
  }

  @PermissionCallback
  private void afterMicrophone(PluginCall call) {
    // Returns without doing anything when no call is passed in.
    if (call == null) return;
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("Permissão para capturar o áudio negada", "permission_denied");
      return;
    }
    askConsent(call);
  }

  private void askConsent(PluginCall call) {
    MediaProjectionManager manager =
        (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (manager == null) {
      call.reject("Captura do áudio indisponível neste celular", "capture_unsupported");
      return;
    }
    // On Android 14 (UPSIDE_DOWN_CAKE) and later, the consent intent carries a config for the
    // default display; older versions use the plain intent.
    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        : manager.createScreenCaptureIntent();
    // The same call carries the original options through to afterConsent.
    startActivityForResult(call, intent, "afterConsent");
  }

  @ActivityCallback
  private void afterConsent(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    // A cancelled dialog or missing result data rejects with capture_denied, and MusicSync is not
    // started.
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      call.reject("Captura do áudio não autorizada", "capture_denied");
      return;
    }
    try {
      LedController devices = ledController();
      // Targets are computed again after the dialogs. If the Devices plugin is unavailable now,
      // the list is empty and the call is rejected with no_devices.
      List<String> targets = devices != null ? connected(devices, addresses(call))
          : new ArrayList<String>();
      if (targets.isEmpty()) {
        call.reject("Nenhuma luz conectada", "no_devices");
        return;
      }
      MusicSync.attachLed(devices);
      // Defaults used when an option is missing: mode "pulse", sensitivity 50, barStyle 2.
      // outputDelay is null when absent and -1 when unreadable. The consent result code and data
      // intent are handed to MusicSync unchanged.
      MusicSync.start(getContext(), result.getResultCode(), data, targets,
          call.getString("mode", "pulse"),
          PluginArgs.roundedInt(call.getData().opt("sensitivity"), 50),
          call.getInt("barStyle", 2),
          PluginArgs.text(call.getData().opt("effectFollow")),
          outputDelay(call));
      call.resolve();
    } catch (Exception e) {
      call.reject("Falha ao iniciar: " + e.getMessage(), "start_failed");
    }
  }

  @PluginMethod
  public void update(PluginCall call) {
    try {
      if (badEffectFollow(call)) {
        call.reject(PluginArgs.missing("effectFollow"), "invalid_argument");
        return;
      }
      // targets and barStyle are null when their keys are absent, and mode is null when not given.
      // Unlike start, the addresses passed here are not filtered to connected lights.
      List<String> targets = call.hasOption("addresses") ? addresses(call) : null;
      Integer sensitivity = PluginArgs.roundedInt(call.getData().opt("sensitivity"));
      Integer barStyle = call.hasOption("barStyle") ? call.getInt("barStyle") : null;
      String effectFollow = PluginArgs.text(call.getData().opt("effectFollow"));
      MusicSync.update(getContext(), targets, call.getString("mode"), sensitivity, barStyle, effectFollow, outputDelay(call));
      call.resolve();
    } catch (Exception e) {
      call.reject("Falha ao atualizar: " + e.getMessage(), "update_failed");
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    try {
      MusicSync.stop(getContext());
      call.resolve();
    } catch (Exception e) {
      call.reject("Falha ao parar: " + e.getMessage(), "stop_failed");
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(toJs(MusicSync.state()));
  }

  // An effectFollow that is given must be a known id.
  private static boolean badEffectFollow(PluginCall call) {
    // An absent key passes; a present key whose text EffectFollow.isId does not accept is rejected
    // before anything is changed.
    return call.hasOption("effectFollow") && !EffectFollow.isId(PluginArgs.text(call.getData().opt("effectFollow")));
  }

  /** null when the caller does not pass one, -1 when it is not a readable number. */
  private static Integer outputDelay(PluginCall call) {
    if (!call.hasOption("outputDelayMs")) return null;
    try {
      Integer value = call.getInt("outputDelayMs");
      // getInt gives null for a non-integer value. For example, 120 gives 120, "abc" gives -1, and
      // a missing key returns null from the check above.
      return value == null ? Integer.valueOf(-1) : value;
    } catch (Exception e) {
      return -1;
    }
  }

  // Any failure in the lookup, or a plugin that is not a DevicesPlugin, yields null, which start
  // reports as devices_unavailable.
  private LedController ledController() {
    try {
      PluginHandle devices = getBridge().getPlugin("Devices");
      if (devices == null) return null;
      Object instance = devices.getInstance();
      return instance instanceof DevicesPlugin ? ((DevicesPlugin) instance).ledController() : null;
    } catch (Exception e) {
      return null;
    }
  }

  private static List<String> addresses(PluginCall call) {
    List<String> out = new ArrayList<>();
    JSArray raw = call.getArray("addresses");
    if (raw == null) return out;
    for (int i = 0; i < raw.length(); i++) {
      String address = raw.optString(i, null);
      // Keeps first-seen order, skips empty strings and duplicates. For example, ["A","","A","B"]
      // becomes ["A","B"].
      if (address != null && !address.isEmpty() && !out.contains(address)) out.add(address);
    }
    return out;
  }

  private static List<String> connected(LedController devices, List<String> addresses) {
    List<String> out = new ArrayList<>();
    // Keeps the input order, dropping lights the controller reports as not connected.
    for (String address : addresses) if (devices.isConnected(address)) out.add(address);
    return out;
  }

  private static JSObject toJs(MusicSyncState state) {
    JSObject object = new JSObject();
    object.put("running", state.getRunning());
    object.put("mode", state.getMode().getId());
    object.put("sensitivity", state.getSensitivity());
    object.put("barStyle", state.getBarStyle());
    object.put("effectFollow", state.getEffectFollow().getId());
    object.put("addresses", new JSONArray(state.getAddresses()));
    object.put("silent", state.getSilent());
    // "reason" is added only when the state has one, so consumers must treat the key as optional.
    if (state.getReason() != null) object.put("reason", state.getReason());
    return object;
  }
}
