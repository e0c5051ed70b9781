/*
 * Drives the PhoneControl plugin only through WebLayer calls and checks the code, message or data
 * of each answer. One test calls every input with no projection running. Another turns phone touch
 * on and starts AndroidAutoService against a HeadUnitServer and a BikeDash. It waits for the
 * second Android Auto session to report ready with touch, sends picture, touch and key calls, and
 * checks the lines the head unit logged. A third test sets the mapReturn and phoneTouch settings
 * and reads them back. The projection test changes the head-unit port and the dash host on
 * companion objects, and its finally block puts both back for later tests.
 */
package br.com.albeto.app.phonecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import com.albeto.aareceiver.AndroidAutoReceiver;
import com.getcapacitor.JSObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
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

/** The PhoneControl plugin's jobs through the web layer, in a projection against the head-unit and dash stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCodecs.Codec.class, PhoneCodecs.Egl.class, PhoneConnectivityShadow.class})
public class PhoneControlPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Polls the condition, pumping the web layer for 50 ms between checks so that plugin callbacks
    // and events keep arriving. After 20 seconds it throws an AssertionError whose message is the
    // given description, which names the step that never happened.
    private static void waitFor(WebLayer web, String what, BooleanSupplier test) {
        long end = System.currentTimeMillis() + 20_000;
        while (!test.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            web.pump(50);
        }
    }

    @Test
    public void withoutAProjectionEveryInputIsRefused() {
        WebLayer web = WebLayer.start();
        JSObject status = web.call("PhoneControl", "status", "{}").data;
        assertFalse(status.optBoolean("projecting"));
        assertFalse(status.optBoolean("sessionReady"));
        // The two kinds of refusal come back in different fields: a known key with no session
        // fills code, while an unknown key name such as "jump" fills message.
        assertEquals("no_session", web.call("PhoneControl", "key", "{\"key\":\"next\"}").code);
        assertEquals("invalid_parameter", web.call("PhoneControl", "key", "{\"key\":\"jump\"}").message);
        assertEquals("no_session", web.call("PhoneControl", "touch", "{\"action\":0,\"u\":0.5,\"v\":0.5}").code);
        // A touch without its v coordinate is refused as a parameter error, not as a missing
        // session.
        assertEquals("invalid_parameter", web.call("PhoneControl", "touch", "{\"action\":0,\"u\":0.5}").message);
        assertEquals("no_session", web.call("PhoneControl", "picture", "{}").code);
    }

    @Test
    public void withPhoneTouchOnAPictureTouchesAndKeysReachAndroidAuto() throws Exception {
        WebLayer web = WebLayer.start();
        // Phone touch is switched on before the projection starts, because the wait below needs
        // status to report touch as true.
        assertTrue(web.call("PhoneControl", "setPhoneTouch", "{\"enabled\":true}").data.optBoolean("enabled"));
        Phone.bikeWifiOnLoopback(app);
        // Collects every line the head unit logs. The list can be read safely while the server's
        // callback keeps adding to it.
        List<String> heard = new CopyOnWriteArrayList<>();
        byte[] clip = getClass().getResourceAsStream("/com/albeto/bikelink/clip-64x48.h264").readAllBytes();
        // Try-with-resources closes both servers even when an assertion throws. The numeric
        // arguments are passed as the test needs them.
        try (HeadUnitServer aa = new HeadUnitServer(clip, 0, 3000, 2, line -> { heard.add(line); return Unit.INSTANCE; });
             BikeDash dash = new BikeDash().start()) {
            AndroidAutoReceiver.Companion.setHeadUnitServerPort(aa.getPort());
            AndroidAutoService.start(app);
            // AndroidAutoService.start only requests the service. Robolectric records the intent,
            // and the test builds and runs the service from that intent, as the system would.
            Intent start = shadowOf(app).getNextStartedService();
            ServiceController<AndroidAutoService> service =
                    Robolectric.buildService(AndroidAutoService.class, start).create().startCommand(0, 1);
            // The dash's geometry restarts Android Auto once; the second session is the one to drive.
            waitFor(web, "the second session", () -> web.events("log").stream()
                    .anyMatch(e -> e.optJSONObject("data").optString("line").contains("clean receiver, connection 2")));
            waitFor(web, "a ready session that takes touches", () -> {
                JSObject s = web.call("PhoneControl", "status", "{}").data;
                return s.optBoolean("sessionReady") && s.optBoolean("touch");
            });
            // "/9j/" is the Base64 form of the JPEG start-of-image bytes, so the picture comes
            // back as a Base64 JPEG.
            assertTrue(web.call("PhoneControl", "picture", "{}").data.getString("jpeg").startsWith("/9j/"));
            assertTrue(web.call("PhoneControl", "touch", "{\"action\":0,\"u\":0.5,\"v\":0.5}").resolved);
            assertTrue(web.call("PhoneControl", "touch", "{\"action\":1,\"u\":0.5,\"v\":0.5}").resolved);
            // u = 1.5 lies past the right edge of the 0..1 picture space, so the touch is refused
            // with the code outside instead of being sent.
            assertEquals("outside", web.call("PhoneControl", "touch", "{\"action\":0,\"u\":1.5,\"v\":0.5}").code);
            // In the same session "next" is refused with no_focus, while "back" resolves.
            assertEquals("no_focus", web.call("PhoneControl", "key", "{\"key\":\"next\"}").code);
            assertTrue(web.call("PhoneControl", "key", "{\"key\":\"back\"}").resolved);
            // Key code 4 is Android's KEYCODE_BACK, so this line shows that the back key's release
            // reached the head unit. The touches are checked after this wait because they were
            // sent earlier.
            waitFor(web, "the touch and the key at Android Auto", () -> heard.contains("input key 4 up"));
            // heard.toString() is the failure message, so a failed check prints everything the
            // head unit logged.
            assertTrue(heard.toString(), heard.stream().anyMatch(l -> l.startsWith("input touch DOWN")));
            assertTrue(heard.toString(), heard.stream().anyMatch(l -> l.startsWith("input touch UP")));
            // The service is destroyed inside the try block, so it stops before the two servers
            // are closed.
            service.destroy();
        } finally {
            // Restores the default port and clears the dash host even after a failed assertion, so
            // other tests see the defaults.
            AndroidAutoReceiver.Companion.setHeadUnitServerPort(AndroidAutoReceiver.HEAD_UNIT_SERVER_PORT);
            CleanLinkConnector.Companion.setDashHost(null);
        }
    }

    @Test
    public void mapReturnAndPhoneTouchAreKept() {
        WebLayer web = WebLayer.start();
        // In a fresh run mapReturn starts enabled and phoneTouch starts disabled. Each setter
        // answers with the new value, and the matching getter returns it afterwards.
        assertTrue(web.call("PhoneControl", "mapReturn", "{}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "setMapReturn", "{\"enabled\":false}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "mapReturn", "{}").data.optBoolean("enabled"));
        assertFalse(web.call("PhoneControl", "phoneTouch", "{}").data.optBoolean("enabled"));
        assertTrue(web.call("PhoneControl", "setPhoneTouch", "{\"enabled\":true}").data.optBoolean("enabled"));
        assertTrue(web.call("PhoneControl", "phoneTouch", "{}").data.optBoolean("enabled"));
        // A string where a boolean is expected is refused as a parameter error and is not read as
        // true.
        assertEquals("invalid_parameter", web.call("PhoneControl", "setPhoneTouch", "{\"enabled\":\"yes\"}").message);
    }
}
