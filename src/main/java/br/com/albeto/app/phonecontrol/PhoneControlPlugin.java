package br.com.albeto.app.phonecontrol;

import br.com.albeto.aacontrol.PhoneControlKey;
import br.com.albeto.aacontrol.PhoneControlRefusal;
import br.com.albeto.projection.aacontrol.AaControlPrefs;
import br.com.albeto.projection.aacontrol.PhoneControl;
import br.com.albeto.projection.aacontrol.PhoneControlBridge;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import kotlin.Unit;

/**
 * The `PhoneControl` Capacitor bridge: the phone as a remote for the Android Auto projection
 * (status, a picture of the canvas, keys by the ids the phone sends, touches as fractions of that
 * picture) over {@link PhoneControlBridge}, and the projection's control settings in
 * {@link AaControlPrefs}. A refusal rejects with its {@link PhoneControlRefusal} code.
 */
@CapacitorPlugin(name = "PhoneControl")
public class PhoneControlPlugin extends Plugin {

    private static PhoneControl control() { return PhoneControlBridge.getControl(); }

    private static void refuse(PluginCall call, String code) { call.reject(code, code); }

    /** {projecting, sessionReady, touch, moving}, read live. */
    @PluginMethod
    public void status(PluginCall call) {
        try {
            PhoneControl.Status s = control().status();
            JSObject res = new JSObject();
            res.put("projecting", s.getProjecting());
            res.put("sessionReady", s.getSessionReady());
            res.put("touch", s.getTouch());
            res.put("moving", s.getMoving());
            call.resolve(res);
        } catch (Exception e) {
            call.reject("phone_control_failed");
        }
    }

    /** One capture of the projection canvas, {jpeg} in base64; touches then map onto it. */
    @PluginMethod
    public void picture(PluginCall call) {
        try {
            control().picture((capture, error) -> {
                // The capture comes back on the pipeline's thread; the encoding runs there too.
                if (capture == null) {
                    refuse(call, error);
                    return Unit.INSTANCE;
                }
                try {
                    JSObject res = new JSObject();
                    res.put("jpeg", PhoneControlBridge.jpegBase64(capture));
                    call.resolve(res);
                } catch (Exception e) {
                    call.reject("phone_control_failed");
                }
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            call.reject("phone_control_failed");
        }
    }

    /** A pad key by id ("next", "select", "back", "map", ...). */
    @PluginMethod
    public void key(PluginCall call) {
        try {
            PhoneControlKey key = PhoneControlKey.Companion.ofId(call.getString("key"));
            if (key == null) { call.reject("invalid_parameter"); return; }
            PhoneControlRefusal refusal = control().key(key);
            if (refusal != null) { refuse(call, refusal.getCode()); return; }
            call.resolve();
        } catch (Exception e) {
            call.reject("phone_control_failed");
        }
    }

    /** A touch: action 0 down, 1 up, 2 move (MotionEvent's), at (u, v), fractions of the picture. */
    @PluginMethod
    public void touch(PluginCall call) {
        try {
            Integer action = call.getInt("action");
            Double u = call.getDouble("u");
            Double v = call.getDouble("v");
            if (action == null || u == null || v == null) { call.reject("invalid_parameter"); return; }
            PhoneControlRefusal refusal = control().touch(action, u, v);
            if (refusal != null) { refuse(call, refusal.getCode()); return; }
            call.resolve();
        } catch (Exception e) {
            call.reject("phone_control_failed");
        }
    }

    /** Leaving the control screen: closes phone control and lifts a finger still down. */
    @PluginMethod
    public void close(PluginCall call) {
        try {
            control().close();
            call.resolve();
        } catch (Exception e) {
            call.reject("phone_control_failed");
        }
    }

    private JSObject enabled(boolean on) {
        JSObject res = new JSObject();
        res.put("enabled", on);
        return res;
    }

    /** Automatic return to the map when no guidance runs: {enabled}. */
    @PluginMethod
    public void mapReturn(PluginCall call) {
        try {
            call.resolve(enabled(AaControlPrefs.mapReturn(getContext())));
        } catch (Exception e) {
            call.reject("map_return_failed");
        }
    }

    @PluginMethod
    public void setMapReturn(PluginCall call) {
        try {
            Boolean enabled = call.getBoolean("enabled");
            if (enabled == null) { call.reject("invalid_parameter"); return; }
            AaControlPrefs.setMapReturn(getContext(), enabled);
            call.resolve(enabled(AaControlPrefs.mapReturn(getContext())));
        } catch (Exception e) {
            call.reject("map_return_failed");
        }
    }

    /** Touching the projection from the phone: {enabled}; takes effect from the next connection. */
    @PluginMethod
    public void phoneTouch(PluginCall call) {
        try {
            call.resolve(enabled(AaControlPrefs.phoneTouch(getContext())));
        } catch (Exception e) {
            call.reject("phone_touch_failed");
        }
    }

    @PluginMethod
    public void setPhoneTouch(PluginCall call) {
        try {
            Boolean enabled = call.getBoolean("enabled");
            if (enabled == null) { call.reject("invalid_parameter"); return; }
            AaControlPrefs.setPhoneTouch(getContext(), enabled);
            call.resolve(enabled(AaControlPrefs.phoneTouch(getContext())));
        } catch (Exception e) {
            call.reject("phone_touch_failed");
        }
    }
}
