/*
 * Robolectric tests drive the Devices plugin through the WebLayer stub, with LedStrip stubs
 * standing in for Bluetooth strips whose state and received frames can be read back. The first
 * test covers the permission dialog in front of a scan, the scan's time limit and the
 * bluetooth_off refusal. The second connects strips of two families and checks how each command
 * lands, then covers disconnecting, a strip vanishing and the adapter turning off. Each test must
 * set web with WebLayer.start() before any helper runs, since every helper reads it.
 */
package br.com.albeto.app.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.getcapacitor.JSObject;
import org.json.JSONObject;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.console.WebLayer;
import stubs.ledstrip.LedStrip;

@RunWith(RobolectricTestRunner.class)
public class DevicesPluginTest {
    private static final String DMX = "AA:00:00:00:00:01";
    private static final String SUN = "AA:00:00:00:00:02";

    private WebLayer web;

    /**
     * Makes the strip visible, asks the plugin to connect and fails the test unless that call
     * resolved, then pumps so the connection events arrive; later assertions read the returned
     * stub.
     */
    private LedStrip connected(String name, String address) {
        LedStrip strip = new LedStrip(name, address);
        strip.appear(web.activity);
        assertTrue(web.call("Devices", "connect", "{\"address\":\"" + address + "\",\"name\":\"" + name + "\"}").resolved);
        web.pump(20);
        return strip;
    }

    /**
     * Five rounds of pumping plus 100 ms of main-looper time each, 500 ms in all, so delayed
     * writes have reached the strips before their state is checked.
     */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            web.pump(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Turns an answer into "ok" or its rejection code, so a failed assertion shows which code came
     * back.
     */
    private String ok(String method, String json) {
        WebLayer.Answer a = web.call("Devices", method, json);
        return a.resolved ? "ok" : a.code;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) web.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Test
    public void scanFindsTheStripAfterTheBluetoothPermissions() {
        web = WebLayer.start();
        shadowOf(adapter()).setEnabled(true);
        // send, unlike call, returns before the answer: the scan stays pending until the
        // permission dialog is answered.
        WebLayer.Answer scan = web.send("Devices", "scan", "{}");
        assertFalse(scan.done);
        web.answerPermissions(true);
        assertTrue(scan.resolved);
        new LedStrip("LEDDMX-00-01", DMX).appear(web.activity);
        new LedStrip("LEDSUN-7", SUN).appear(web.activity);
        web.pump(20);
        List<JSObject> found = web.events("scanResult");
        // Events follow the order in which the strips appeared, so the first one is the LEDDMX
        // strip.
        assertEquals(2, found.size());
        assertEquals("LEDDMX-00-01", found.get(0).optJSONObject("data").optString("name"));
        // The scan stops by itself after 12 s: a strip appearing later is not reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // Thirteen seconds of main-looper time have passed, beyond the 12 s limit, so this strip
        // must add no event.
        new LedStrip("LEDBLE-9", "AA:00:00:00:00:03").appear(web.activity);
        web.pump(20);
        assertEquals(2, web.events("scanResult").size());
        assertEquals("ok", ok("stopScan", "{}"));
        shadowOf(adapter()).setEnabled(false);
        assertEquals("bluetooth_off", web.call("Devices", "scan", "{}").code);
    }

    @Test
    public void commandsReachTheStripAsItsFamilysFrames() {
        web = WebLayer.start();
        shadowOf(adapter()).setEnabled(true);
        // Granted up front so connect runs without a permission dialog.
        shadowOf(web.activity.getApplication()).grantPermissions(
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        LedStrip dmx = connected("LEDDMX-00-01", DMX);
        List<JSObject> states = web.events("connectionState");
        JSONObject last = states.get(states.size() - 1).optJSONObject("data");
        assertEquals("connected", last.optString("state"));
        assertEquals("LEDDMX_A", last.optString("family"));
        assertTrue(last.optJSONObject("capabilities").optBoolean("namedEffects"));

        assertEquals("ok", ok("setPower", "{\"address\":\"" + DMX + "\",\"on\":true}"));
        assertEquals("ok", ok("setColor", "{\"address\":\"" + DMX + "\",\"r\":0,\"g\":64,\"b\":128}"));
        assertEquals("ok", ok("setBrightness", "{\"address\":\"" + DMX + "\",\"pct\":40}"));
        assertEquals("ok", ok("setEffect", "{\"address\":\"" + DMX + "\",\"effect\":7}"));
        assertEquals("ok", ok("setEffectSpeed", "{\"address\":\"" + DMX + "\",\"speed\":30}"));
        assertEquals("ok", ok("setEffectPaused", "{\"address\":\"" + DMX + "\",\"paused\":true}"));
        settle();
        assertEquals("ok", ok("setCustomEffect", "{\"address\":\"" + DMX
            + "\",\"kind\":3,\"colors\":[{\"r\":255},{\"b\":255}],\"direction\":1}"));
        settle();
        // The colour 0/64/128 comes back as #0080FF, its largest channel raised to 255; the
        // palette numbers the sent colours from 1 and counts absent channels as 0, so {r:255} is
        // #FF0000 and {b:255} is #0000FF.
        assertEquals("{power=true, color=#0080FF, brightness=40, effect=7, speed=50, paused=true, customEffect=3,"
            + " palette={1=#FF0000, 2=#0000FF}, direction=1}", dmx.getState().toString());
        // The count pins the number of writes for the whole sequence, so adding or dropping a
        // write for any command changes it.
        assertEquals(11, dmx.getFrames().size());

        // LEDSUN has no colour: setColor writes nothing, an effect is refused.
        LedStrip sun = connected("LEDSUN-7", SUN);
        assertEquals("ok", ok("setColor", "{\"address\":\"" + SUN + "\",\"r\":1,\"g\":2,\"b\":3}"));
        assertEquals("ok", ok("setBrightness", "{\"address\":\"" + SUN + "\",\"pct\":70}"));
        assertEquals("unsupported", ok("setEffect", "{\"address\":\"" + SUN + "\",\"effect\":1}"));
        settle();
        // Only brightness reached the LEDSUN strip: the setColor that resolved left no trace in
        // its state.
        assertEquals("{brightness=70}", sun.getState().toString());

        JSObject status = web.call("Devices", "status", "{}").data;
        assertEquals(2, status.optJSONArray("devices").length());
        assertFalse(web.call("Devices", "families", "{}").data.optJSONObject("LEDLIKE").optBoolean("color"));

        assertEquals("ok", ok("disconnect", "{\"address\":\"" + SUN + "\"}"));
        states = web.events("connectionState");
        assertEquals("disconnected", states.get(states.size() - 1).optJSONObject("data").optString("state"));
        // Once disconnected, the address is refused with not_connected and drops out of the status
        // list.
        assertEquals("not_connected", ok("setPower", "{\"address\":\"" + SUN + "\",\"on\":false}"));
        assertEquals(1, web.call("Devices", "status", "{}").data.optJSONArray("devices").length());

        // The strip losing power ends the link too; Bluetooth going off is reported.
        dmx.vanish(web.activity);
        web.pump(20);
        assertEquals(0, web.call("Devices", "status", "{}").data.optJSONArray("devices").length());
        shadowOf(adapter()).setEnabled(false);
        // The broadcast is sent by hand with STATE_OFF, and the plugin reports it as a
        // bluetoothState event; get(0) shows no such event came earlier in the test.
        web.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        web.pump(20);
        assertFalse(web.events("bluetoothState").get(0).optJSONObject("data").optBoolean("enabled"));
    }
}
