package br.com.albeto.app.handlebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.console.Remote;
import stubs.console.WebLayer;

/** The Handlebar plugin's jobs through the web layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Remote.SessionShadow.class)
public class HandlebarPluginTest {

    private static JSONObject item(JSObject map, String gesture) {
        JSONArray items = map.optJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (gesture.equals(items.optJSONObject(i).optString("gesture"))) return items.optJSONObject(i);
        }
        throw new AssertionError("no " + gesture);
    }

    @Test
    public void mapSetActionAndRestoreDefaults() {
        WebLayer web = WebLayer.start();
        JSObject map = web.call("Handlebar", "map", "{}").data;
        assertEquals(5, map.optJSONArray("items").length());
        assertEquals("MAP", item(map, "SELECT_TRIPLE").optString("action"));
        assertTrue(map.isNull("home"));
        assertFalse(map.optBoolean("calibrating"));

        JSObject set = web.call("Handlebar", "setAction", "{\"gesture\":\"SELECT_TRIPLE\",\"action\":\"HOME\"}").data;
        assertEquals("HOME", item(set, "SELECT_TRIPLE").optString("action"));
        assertEquals("MAP", item(set, "SELECT_TRIPLE").optString("default"));
        assertEquals("invalid", web.call("Handlebar", "setAction", "{\"gesture\":\"KICK\",\"action\":\"HOME\"}").code);
        assertEquals("invalid", web.call("Handlebar", "setAction", "{\"gesture\":\"NAV_FWD\",\"action\":\"FLY\"}").code);

        JSObject restored = web.call("Handlebar", "restoreDefaults", "{}").data;
        assertEquals("MAP", item(restored, "SELECT_TRIPLE").optString("action"));
    }

    @Test
    public void assistantAsksForTheMicrophoneAndKeepsTheChoice() {
        WebLayer web = WebLayer.start();
        WebLayer.Answer set = web.send("Handlebar", "setAction", "{\"gesture\":\"SELECT_DOUBLE\",\"action\":\"ASSISTANT\"}");
        assertFalse(set.done);
        web.answerPermissions(false);
        assertFalse(set.data.optBoolean("microphoneOk"));
        assertEquals("ASSISTANT", item(set.data, "SELECT_DOUBLE").optString("action"));

        WebLayer.Answer mic = web.send("Handlebar", "requestMicrophone", "{}");
        web.answerPermissions(true);
        assertTrue(mic.data.optBoolean("granted"));
        // Granted now: no dialog any more.
        assertTrue(web.send("Handlebar", "requestMicrophone", "{}").data.optBoolean("granted"));
    }

    @Test
    public void modeHomeOverlayAndGestureEvents() {
        WebLayer web = WebLayer.start();
        assertEquals("music", web.call("Handlebar", "mode", "{}").data.optString("mode"));
        assertEquals("navigate", web.call("Handlebar", "setMode", "{\"mode\":\"navigate\"}").data.optString("mode"));
        assertEquals("navigate", web.call("Handlebar", "mode", "{}").data.optString("mode"));
        assertEquals("invalid", web.call("Handlebar", "setMode", "{\"mode\":\"sport\"}").code);

        assertEquals("Casa da Ana", web.call("Handlebar", "setHome", "{\"destination\":\" Casa da Ana \"}").data.optString("destination"));
        assertEquals("Casa da Ana", web.call("Handlebar", "home", "{}").data.optString("destination"));
        assertTrue(web.call("Handlebar", "setHome", "{\"destination\":\"\"}").data.isNull("destination"));

        assertTrue(web.call("Handlebar", "requestOverlay", "{}").resolved);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, web.startedActivity().getAction());

        // The remote is a Bluetooth device: with Bluetooth on, the calibration captures its buttons.
        shadowOf(web.activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        assertTrue(web.call("Handlebar", "startCalibration", "{}").data.optBoolean("calibrating"));
        assertTrue(web.call("Handlebar", "map", "{}").data.optBoolean("calibrating"));
        Remote.press(web, "NEXT");
        web.pump(0);
        JSONObject event = web.events("gesture").get(0).optJSONObject("data");
        assertEquals("NAV_FWD", event.optString("gesture"));
        assertEquals("KNOB_FORWARD", event.optString("action"));
        assertTrue(item(web.call("Handlebar", "map", "{}").data, "NAV_FWD").optBoolean("seen"));
        assertTrue(web.call("Handlebar", "stopCalibration", "{}").resolved);
        assertFalse(web.call("Handlebar", "map", "{}").data.optBoolean("calibrating"));
    }
}
