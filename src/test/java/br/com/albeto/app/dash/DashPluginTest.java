/*
 * Exercises the Dash plugin through the web layer: preflight checks, the projection session, Wi-Fi
 * from a QR code, settings and the screens they open, Bluetooth, and log sharing. Robolectric
 * records service starts without running them, so nextStart finds the intent the app sent and the
 * test builds and starts AndroidAutoService from it. A stop reaches the service the same way, as a
 * later start with its own id. Progress in a running session is read from "log" events, which
 * waitFor polls. The head-unit port and the dash host are static, so every test that touches them
 * restores them in finally.
 */
package br.com.albeto.app.dash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.provider.Settings;
import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.dash.BikeIdentity;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import com.albeto.aareceiver.AndroidAutoReceiver;
import com.getcapacitor.JSObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import stubs.codec.PhoneCodecs;
import stubs.console.Phone;
import stubs.console.WebLayer;
import stubs.dash.BikeDash;
import stubs.headunit.HeadUnitServer;
import stubs.net.PhoneConnectivityShadow;

/** The Dash plugin's jobs through the web layer, the projection against the head-unit and dash stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCodecs.Codec.class, PhoneCodecs.Egl.class, PhoneConnectivityShadow.class})
public class DashPluginTest {
    // The application whose started services and activities the shadows record.
    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process knows no bike yet; other tests' link sessions leave BikeIdentity's merge behind. */
    @Before
    public void freshProcess() {
        // Runs before each test; catalogueBikeWifiAndTheQrText expects no current bike.
        BikeIdentity.endSession();
    }

    /** The system's part: the service start the app asked for (other services, e.g. the ride, are skipped). */
    private Intent nextStart(Class<?> service) {
        // Each call consumes the recorded starts it reads, including intents for other services,
        // so a later call sees only starts made after it; with no match left, it fails.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // A start with no component can't name a service class, so it is skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return i;
        }
        throw new AssertionError("no start of " + service.getSimpleName());
    }

    // Polls the condition against a real-time deadline of 20 s, pumping the web layer 50 between
    // checks so the session keeps making progress; on timeout it fails with the description.
    private static void waitFor(WebLayer web, String what, BooleanSupplier test) {
        long end = System.currentTimeMillis() + 20_000;
        while (!test.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            web.pump(50);
        }
    }

    // True when any "log" event's line contains the text. Earlier events count too, so the order
    // of log lines is checked only through the order of the waits.
    private static boolean logged(WebLayer web, String text) {
        for (JSObject e : web.events("log")) {
            if (e.optJSONObject("data").optString("line").contains(text)) return true;
        }
        return false;
    }

    @Test
    public void projectionStartsAgainstTheStandInsAndStopsFromTheApp() throws Exception {
        WebLayer web = WebLayer.start();
        // Before the package is installed, check says it is missing and start refuses with
        // android_auto_missing; after installing, permissions are still not granted.
        assertFalse(web.call("Dash", "check", "{}").data.optBoolean("androidAutoInstalled"));
        assertEquals("android_auto_missing", web.call("Dash", "start", "{}").code);
        Phone.install(app, DashIntents.ANDROID_AUTO, "13.1");
        JSObject check = web.call("Dash", "check", "{}").data;
        assertEquals("13.1", check.getString("androidAutoVersion"));
        assertFalse(check.optBoolean("permissionsOk"));

        Phone.bikeWifiOnLoopback(app);
        byte[] clip = getClass().getResourceAsStream("/com/albeto/bikelink/clip-64x48.h264").readAllBytes();
        try (HeadUnitServer aa = new HeadUnitServer(clip, 0, 30, 2, line -> Unit.INSTANCE);
             BikeDash dash = new BikeDash().start()) {
            // Points the receiver at this server's port; the finally block puts the default port
            // back.
            AndroidAutoReceiver.Companion.setHeadUnitServerPort(aa.getPort());
            WebLayer.Answer start = web.send("Dash", "start", "{}");
            // The start waits on the permission prompt, so it is not done until the grant.
            assertFalse(start.done);
            web.answerPermissions(true);
            assertTrue(web.await(start, 5000).data.optBoolean("running"));
            // Built from the exact intent the app sent, with start id 1.
            ServiceController<AndroidAutoService> service =
                    Robolectric.buildService(AndroidAutoService.class, nextStart(AndroidAutoService.class)).create().startCommand(0, 1);
            assertTrue(web.call("Dash", "status", "{}").data.optBoolean("running"));
            assertTrue(web.events("state").get(0).optJSONObject("data").optBoolean("running"));

            // The waits run in order: the session running, the first decoded picture, the
            // navigation line, and then a bike event.
            waitFor(web, "Android Auto's session running", () -> logged(web, "session running"));
            waitFor(web, "Android Auto's pictures decoded", () -> logged(web, "decoder: first picture"));
            waitFor(web, "Android Auto's turn", () -> logged(web, "[NAV] next turn in 300 m"));
            waitFor(web, "the dash identified", () -> !web.events("bike").isEmpty());
            assertTrue(dash.getHuidVerified());
            waitFor(web, "frames at the dash", () -> dash.getFrames().get() > 0);
            // The first frame the dash received was a key frame.
            assertEquals(Boolean.TRUE, dash.getFirstFrameWasKey());
            assertEquals(dash.getStreamSize(), dash.getSpsSize());
            org.json.JSONObject bike = web.call("Dash", "currentBike", "{}").data.optJSONObject("bike");
            // The bike came from the session: its identifier from the dash and its matched
            // profile, seen once.
            assertEquals("STANDIN0001", bike.optString("carHuid"));
            assertEquals("cfmoto_675sr_r", bike.optString("profileId"));
            assertEquals(1, web.call("Dash", "seenBikes", "{}").data.optJSONArray("bikes").length());

            // stop answers not running at once; the service then receives the stop as start id 2
            // and stops itself.
            assertFalse(web.call("Dash", "stop", "{}").data.optBoolean("running"));
            service.withIntent(nextStart(AndroidAutoService.class)).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        } finally {
            // Restores the shared statics even when an assertion fails.
            AndroidAutoReceiver.Companion.setHeadUnitServerPort(AndroidAutoReceiver.HEAD_UNIT_SERVER_PORT);
            CleanLinkConnector.Companion.setDashHost(null);
        }
        // After the stop, status, the last "state" event and the log all agree that the session
        // ended.
        assertFalse(web.call("Dash", "status", "{}").data.optBoolean("running"));
        List<JSObject> states = web.events("state");
        assertFalse(states.get(states.size() - 1).optJSONObject("data").optBoolean("running"));
        assertTrue(logged(web, "stop requested by the app"));
    }

    @Test
    public void withTheDashQrsWifiSavedTheSessionAsksForThatNetwork() throws Exception {
        WebLayer web = WebLayer.start();
        // The scan result is Wi-Fi QR text; the session below uses the saved network.
        WebLayer.Answer scan = web.send("Dash", "scanDashQr", "{}");
        web.answerPermissions(true);
        web.answerActivity(Activity.RESULT_OK, new Intent().putExtra("qr", "WIFI:T:WPA;S:CFMOTO-12;P:s3cret;;"));
        web.await(scan, 5000);
        Phone.bikeWifiOnLoopback(app);
        try (BikeDash dash = new BikeDash().start()) {
            // Started directly rather than through Dash start, so there is no permission round.
            AndroidAutoService.start(app);
            ServiceController<AndroidAutoService> service =
                    Robolectric.buildService(AndroidAutoService.class, nextStart(AndroidAutoService.class)).create().startCommand(0, 1);
            waitFor(web, "the bike seen", () -> !web.events("bike").isEmpty());
            // The session joined the scanned network for the app only and reported its SSID in the
            // bike event.
            assertTrue(logged(web, "bike Wi-Fi connected for the app only: CFMOTO-12"));
            assertEquals("CFMOTO-12", web.events("bike").get(0).optJSONObject("data").optString("ssid"));
            service.destroy();
        } finally {
            CleanLinkConnector.Companion.setDashHost(null);
        }
    }

    @Test
    public void theNotificationsStopEndsTheSession() {
        WebLayer web = WebLayer.start();
        CleanLinkConnector.Companion.setDashHost("127.0.0.1");
        try {
            AndroidAutoService.start(app);
            ServiceController<AndroidAutoService> service =
                    Robolectric.buildService(AndroidAutoService.class, nextStart(AndroidAutoService.class)).create().startCommand(0, 1);
            assertTrue(AndroidAutoService.Companion.getRunning());
            // The foreground notification's first action is "Parar". Replaying its saved intent as
            // start id 2 makes the service stop itself, and after destroy the running flag is
            // false.
            android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("Parar", shown.actions[0].title.toString());
            Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
            service.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        } finally {
            CleanLinkConnector.Companion.setDashHost(null);
        }
        assertFalse(AndroidAutoService.Companion.getRunning());
    }

    @Test
    public void catalogueBikeWifiAndTheQrText() {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("Dash", "catalog", "{}").data.optJSONArray("profiles").length() > 0);
        // A fresh process has no current bike and no saved Wi-Fi.
        assertTrue(web.call("Dash", "currentBike", "{}").data.isNull("bike"));
        assertTrue(web.call("Dash", "bikeWifi", "{}").data.isNull("ssid"));

        // The bikeId stores the network under that bike, and bikeWifi then reads it back; the
        // answer reports only that a password exists.
        WebLayer.Answer scan = web.send("Dash", "scanDashQr", "{\"bikeId\":\"STANDIN0001\"}");
        web.answerPermissions(true);
        web.answerActivity(Activity.RESULT_OK, new Intent().putExtra("qr", "WIFI:T:WPA;S:CFMOTO-12;P:s3cret;;"));
        JSObject saved = web.await(scan, 5000).data;
        assertEquals("CFMOTO-12", saved.getString("ssid"));
        assertTrue(saved.optBoolean("hasPassword"));
        assertEquals("CFMOTO-12", web.call("Dash", "bikeWifi", "{\"bikeId\":\"STANDIN0001\"}").data.getString("ssid"));

        WebLayer.Answer bad = web.send("Dash", "scanDashQr", "{}");
        web.answerActivity(Activity.RESULT_OK, new Intent().putExtra("qr", "hello world"));
        // Text that is not a Wi-Fi QR is refused with qr_invalid.
        assertEquals("qr_invalid", web.await(bad, 5000).code);

        assertTrue(web.call("Dash", "forgetBike", "{\"bikeId\":\"STANDIN0001\"}").resolved);
        // forgetBike without an id is refused with invalid_argument.
        assertEquals("invalid_argument", web.call("Dash", "forgetBike", "{}").code);
        assertTrue(web.call("Dash", "openWifiSettings", "{\"panel\":true}").resolved);
        // The panel flag opens the system Wi-Fi panel.
        assertEquals("android.settings.panel.action.WIFI", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsAndTheScreensTheyOpen() {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("Dash", "setNavApp", "{\"app\":\"waze\"}").resolved);
        assertEquals("waze", web.call("Dash", "status", "{}").data.optString("navApp"));
        // Unlike the codes above, setting errors come back in message; here the navigation app is
        // unknown.
        assertEquals("invalid_parameter", web.call("Dash", "setNavApp", "{\"app\":\"bing\"}").message);
        JSObject nav = web.call("Dash", "openNavigation", "{\"app\":\"maps\",\"destination\":\"Casa\"}").data;
        // The requested navigation app is not installed, so the answer gives the reason and opens
        // the app's store page.
        assertEquals("not_installed", nav.optString("reason"));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("market://details?id=com.google.android.apps.maps"));

        // Media mirroring starts out disallowed, though its settings screen still opens;
        // now-playing stays off once set off, and its button opens the notification-listener
        // details screen.
        assertFalse(web.call("Dash", "isMediaMirrorAllowed", "{}").data.optBoolean("allowed"));
        assertTrue(web.call("Dash", "openMediaMirrorSettings", "{}").resolved);
        assertFalse(web.call("Dash", "setNowPlaying", "{\"enabled\":false}").data.optBoolean("enabled"));
        assertFalse(web.call("Dash", "nowPlayingStatus", "{}").data.optBoolean("enabled"));
        assertTrue(web.call("Dash", "openNowPlayingSettings", "{}").resolved);
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());

        assertTrue(web.call("Dash", "setRailCard", "{\"enabled\":true}").data.optBoolean("enabled"));
        JSObject rail = web.call("Dash", "setRailCardItems", "{\"items\":[\"speed\",\"clock\"]}").data;
        // railCardStatus returns exactly what setRailCardItems answered.
        assertEquals(rail.toString(), web.call("Dash", "railCardStatus", "{}").data.toString());
        assertEquals("invalid_parameter", web.call("Dash", "setRailCard", "{}").message);

        assertTrue(web.call("Dash", "setLeanOnDash", "{\"enabled\":false}").resolved);
        assertFalse(web.call("Dash", "status", "{}").data.optBoolean("leanOnDash"));
        String layout = web.call("Dash", "dashLayout", "{}").data.getString("layout");
        // Saving the current layout echoes it back, while an unknown layout is refused.
        assertEquals(layout, web.call("Dash", "setDashLayout", "{\"layout\":\"" + layout + "\"}").data.getString("layout"));
        assertEquals("invalid_parameter", web.call("Dash", "setDashLayout", "{\"layout\":\"x\"}").message);
        assertEquals("dark", web.call("Dash", "setMapTheme", "{\"theme\":\"dark\"}").data.getString("theme"));
        JSObject theme = web.call("Dash", "mapTheme", "{}").data;
        assertEquals("dark", theme.getString("theme"));
        // With the dark theme chosen, nightNow reads true.
        assertTrue(theme.optBoolean("nightNow"));

        assertTrue(web.call("Dash", "openAndroidAuto", "{}").resolved);
        // One call launches the app's package, and the other opens its app-details screen.
        assertEquals(DashIntents.ANDROID_AUTO, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(web.call("Dash", "openAndroidAutoInfo", "{}").resolved);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(web.call("Dash", "openOfficialApp", "{}").data.optBoolean("installed"));
    }

    @Test
    public void bluetoothPreflight() {
        WebLayer web = WebLayer.start();
        // With the adapter off, status still reports Bluetooth as supported, and enableBluetooth
        // answers not enabled while asking the system to turn it on.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        JSObject status = web.call("Dash", "bluetoothStatus", "{}").data;
        assertTrue(status.toString(), status.optBoolean("supported"));
        assertFalse(status.optBoolean("enabled"));
        assertFalse(web.call("Dash", "enableBluetooth", "{}").data.optBoolean("enabled"));
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theSharedAndSavedLogAreRedacted() throws Exception {
        WebLayer web = WebLayer.start();
        // The log holds a line with a value after psk=; the shared copy keeps the line up to psk=
        // but drops the value.
        Files.write(new File(app.getFilesDir(), "dash.log").toPath(),
                "[WIFI] joining psk=hunter2-secret\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(web.call("Dash", "shareDashLog", "{}").data.optBoolean("shared"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = new String(Files.readAllBytes(new File(app.getCacheDir(), "dash-log/sk-rider-painel.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(shared, shared.contains("[WIFI] joining psk="));
        assertFalse(shared, shared.contains("hunter2"));
        WebLayer.Answer saved = web.call("Dash", "saveDashLog", "{}");
        // If saving is rejected, the message becomes the failure text.
        assertTrue(saved.message, saved.resolved);
    }
}
