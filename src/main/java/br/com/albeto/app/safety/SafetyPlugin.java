package br.com.albeto.app.safety;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.activity.result.ActivityResult;

import br.com.albeto.app.bridge.PluginArgs;
import br.com.albeto.safety.PhoneRegion;
import br.com.albeto.safety.SosAlert;
import br.com.albeto.safety.SosConfig;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * Bridge between the web UI and the native side of the ride SOS: the SOS settings, the
 * SMS and notification permissions, the contact picker and phone number formatting.
 */
@CapacitorPlugin(
  name = "Safety",
  permissions = {
    @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class SafetyPlugin extends Plugin {

  // Before Android 13 (TIRAMISU) posting notifications needs no runtime permission, so it counts
  // as granted. A lookup that throws counts as not granted.
  private boolean granted(String alias) {
    if ("notifications".equals(alias) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return true;
    }
    try {
      return getPermissionState(alias) == PermissionState.GRANTED;
    } catch (Exception ignored) {
      return false;
    }
  }

  // Snapshot for the web UI. "smsPermission" is read live on each call, not stored with the
  // settings.
  private JSObject sosConfig() {
    JSObject obj = new JSObject();
    obj.put("enabled", SosConfig.isEnabled(getContext()));
    JSArray contacts = new JSArray();
    for (Pair<String, String> c : SosConfig.contacts(getContext())) {
      JSObject one = new JSObject();
      one.put("name", c.getFirst());
      one.put("phone", c.getSecond());
      contacts.put(one);
    }
    obj.put("contacts", contacts);
    obj.put("smsPermission", granted("sms"));
    return obj;
  }

  @PluginMethod
  public void get(PluginCall call) {
    try {
      call.resolve(sosConfig());
    } catch (Exception e) {
      call.reject("Falha ao ler a configuração de SOS: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void save(PluginCall call) {
    try {
      // The flag is read from the raw call data through PluginArgs' coercion.
      Boolean enabledArg = PluginArgs.bool(call.getData().opt("enabled"));
      if (enabledArg == null) {
        // A missing or unreadable flag is rejected rather than guessed.
        call.reject(PluginArgs.missing("enabled"), "invalid_argument");
        return;
      }
      boolean enabled = enabledArg;

      // Only object entries are kept. Other entries are skipped, and a missing "contacts" array
      // saves an empty list. Missing name or phone become empty strings, and numbers are not
      // validated here.
      List<Pair<String, String>> contacts = new ArrayList<>();
      JSArray arr = call.getArray("contacts", new JSArray());
      for (int i = 0; i < arr.length(); i++) {
        org.json.JSONObject o = arr.optJSONObject(i);
        if (o == null) continue;
        contacts.add(new Pair<>(o.optString("name", ""), o.optString("phone", "")));
      }
      // Saved before any permission prompt, so a denied permission does not undo the save.
      SosConfig.save(getContext(), enabled, contacts);

      // Missing permissions are requested as soon as SOS is enabled.
      List<String> missing = new ArrayList<>();
      // A disabled SOS never triggers a prompt, even when permissions are missing.
      if (enabled && !granted("sms")) missing.add("sms");
      if (enabled && !granted("notifications")) missing.add("notifications");
      if (missing.isEmpty()) {
        resolvePermission(call);
        return;
      }
      // The callback is found by this method name, so renaming afterPermissions breaks the resolve
      // after the prompt.
      requestPermissionForAliases(missing.toArray(new String[0]), call, "afterPermissions");
    } catch (Exception e) {
      call.reject("Falha ao salvar a configuração de SOS: " + e.getMessage(), "failed");
    }
  }

  @PermissionCallback
  private void afterPermissions(PluginCall call) {
    // A call that is no longer saved cannot be resolved, so there is nothing to do.
    if (call == null) return;
    try {
      resolvePermission(call);
    } catch (Exception e) {
      call.reject("Falha ao verificar permissões: " + e.getMessage(), "failed");
    }
  }

  // Only the SMS state is reported. The outcome of the notification request is not returned.
  private void resolvePermission(PluginCall call) {
    JSObject obj = new JSObject();
    obj.put("smsPermission", granted("sms"));
    call.resolve(obj);
  }

  @PluginMethod
  public void testAlert(PluginCall call) {
    try {
      SosAlert.trigger(getContext(), null, null, true);
      call.resolve();
    } catch (Exception e) {
      call.reject("Falha ao abrir o teste do alerta: " + e.getMessage(), "failed");
    }
  }

  /** Which region we know from this device: SIM, network or locale country. */
  private PhoneRegion.Result phoneRegion() {
    String sim = null;
    String network = null;
    try {
      TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        sim = tm.getSimCountryIso();
        network = tm.getNetworkCountryIso();
      }
    } catch (Exception ignored) {
      // No telephony is not an error; the region just stays unknown.
    }
    String locale = Locale.getDefault().getCountry();
    return PhoneRegion.choose(sim, network, locale);
  }

  @PluginMethod
  public void region(PluginCall call) {
    PhoneRegion.Result r = phoneRegion();
    JSObject obj = new JSObject();
    // org.json drops a key put with a Java null, so JSONObject.NULL keeps "country" present as an
    // explicit null.
    obj.put("country", r.country != null ? r.country : JSONObject.NULL);
    obj.put("source", r.source);
    call.resolve(obj);
  }

  /**
   * Validates and formats a number for the given region, or returns null when it is not a
   * valid number there.
   */
  private static JSObject normalized(String number, String region) {
    // A blank number or no region yields null, which callers treat the same as an invalid number.
    if (number == null || number.trim().isEmpty() || region == null) return null;
    String e164 = PhoneNumberUtils.formatNumberToE164(number.trim(), region);
    // An empty result is treated the same as null: the number is not valid.
    if (e164 == null || e164.isEmpty()) return null;
    // If formatting gives nothing, the E.164 form doubles as "formatted", so both keys are always
    // set.
    String formatted = PhoneNumberUtils.formatNumber(e164, region);
    JSObject out = new JSObject();
    out.put("e164", e164);
    out.put("formatted", formatted != null ? formatted : e164);
    return out;
  }

  @PluginMethod
  public void normalizePhone(PluginCall call) {
    try {
      // No region sent means the one this device is in, and BR when that is unknown too.
      String alpha2 = PhoneRegion.clean(call.getString("region"));
      // Fallback order is the region sent, then this device's region, then "BR".
      if (alpha2 == null) alpha2 = phoneRegion().country;
      JSObject out = normalized(call.getString("number"), alpha2 == null ? "BR" : alpha2);
      if (out == null) {
        call.reject("Telefone inválido", "invalid");
        return;
      }
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Falha ao validar o telefone: " + e.getMessage(), "failed");
    }
  }

  @PluginMethod
  public void pickContact(PluginCall call) {
    // Picking from the phone data rows only offers entries that have a number.
    try {
      // The returned URI points at a single phone data row, so the projection below reads that
      // row's name and number.
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
      startActivityForResult(call, intent, "afterPickContact");
    } catch (Exception e) {
      call.reject("Não foi possível abrir a agenda: " + e.getMessage(), "failed");
    }
  }

  @ActivityCallback
  private void afterPickContact(PluginCall call, ActivityResult result) {
    if (call == null) return;
    try {
      Intent data = result.getData();
      Uri uri = (data != null) ? data.getData() : null;
      // Both a cancel and a result without a URI are reported as "cancelled".
      if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
        call.reject("Nenhum contato escolhido", "cancelled");
        return;
      }
      String name = null;
      String phone = null;
      String[] projection = {
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
      };
      // A null cursor or empty result leaves phone null, which is rejected below as a contact
      // without a number.
      try (Cursor c = getContext().getContentResolver().query(uri, projection, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          // Indexes 0 and 1 follow the projection order above.
          name = c.getString(0);
          phone = c.getString(1);
        }
      }
      if (phone == null || phone.trim().isEmpty()) {
        call.reject("Contato sem telefone", "failed");
        return;
      }
      JSObject obj = new JSObject();
      obj.put("name", name != null ? name.trim() : "");
      obj.put("phone", phone.trim());

      // The number is returned as saved; the normalized forms are added when it is valid.
      String alpha2 = phoneRegion().country;
      // normalized() trims on its own, so the raw number can be passed.
      JSObject normalized = normalized(phone, alpha2 == null ? "BR" : alpha2);
      if (normalized != null) {
        obj.put("e164", normalized.getString("e164"));
        obj.put("formatted", normalized.getString("formatted"));
      }
      call.resolve(obj);
    } catch (Exception e) {
      call.reject("Falha ao ler o contato: " + e.getMessage(), "failed");
    }
  }
}
