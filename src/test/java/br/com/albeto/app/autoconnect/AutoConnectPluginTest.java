/*
 * Runs one AutoConnect flow from start to finish. Without the companion-device feature, status
 * reports unsupported and associate fails. With the feature, an association is made through the
 * system chooser. The bike's presence then starts the projection, its absence stops it after five
 * minutes, and the notification's action stops it again. Last, the settings and the disassociation
 * are read back. The static dash host and the projection service's running flag carry across the
 * steps, so each step depends on the one before.
 */
package br.com.albeto.app.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.os.Looper;
import br.com.albeto.autoconnect.AutoConnect;
import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import br.com.albeto.riding.RideService;
import com.getcapacitor.JSObject;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.console.Companion;
import stubs.console.Notifications;
import stubs.console.Services;
import stubs.console.WebLayer;

/**
 * AutoConnect through the web layer, the companion-device system (Companion) and the notification shade.
 * One flow, as AutoConnect keeps the first application context it meets for its delayed stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectPluginTest {
    private static final String BIKE = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();

    /**
     * Pumps the web layer and runs services before reading the service's running flag, so the
     * answer reflects the work the last event set off.
     */
    private boolean projecting(WebLayer web) throws Exception {
        web.pump(10);
        services.run(web);
        return AndroidAutoService.Companion.getRunning();
    }

    @Test
    public void associateThenTheBikeStartsAndStopsTheProjection() throws Exception {
        WebLayer web = WebLayer.start();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.companion_device_setup", false);
        assertFalse(web.call("AutoConnect", "status", "{}").data.optBoolean("supported"));
        assertEquals("failed", web.call("AutoConnect", "associate", "{}").code);

        shadowOf(app.getPackageManager()).setSystemFeature("android.software.companion_device_setup", true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        Companion companion = new Companion(app, line -> {});
        // send returns before the answer, which comes only after the permission grant and the
        // chooser below; await then waits up to 5000 ms.
        WebLayer.Answer associate = web.send("AutoConnect", "associate", "{}");
        web.answerPermissions(true);
        companion.run();
        companion.choose(web, BIKE, "CFMOTO 675");
        JSObject created = web.await(associate, 5000).data;
        assertEquals(BIKE, created.getString("address"));
        assertEquals("CFMOTO 675", created.getString("name"));
        JSObject status = web.call("AutoConnect", "status", "{}").data;
        assertTrue(status.optBoolean("enabled"));
        assertEquals(BIKE, status.getJSONObject("bike").getString("address"));

        // The dash host is static, so the finally block clears it whatever the steps throw.
        CleanLinkConnector.Companion.setDashHost("127.0.0.1");
        try {
            // An older association's device appearing is not the bike.
            shadowOf(app.getSystemService(CompanionDeviceManager.class)).addAssociation("AA:BB:CC:DD:EE:99");
            // A presence event for another associated device leaves the projection off.
            companion.presence("AA:BB:CC:DD:EE:99", true);
            assertFalse(projecting(web));
            companion.presence(BIKE, true);
            assertTrue(projecting(web));
            // A start by presence is marked as automatic, and the ride has origin auto.
            assertTrue(AutoConnect.projectionStartedByAuto());
            assertEquals("auto", RideService.origin());

            // Gone: the projection stops once the bike has been away for the 5-minute window.
            companion.presence(BIKE, false);
            // Four minutes away is still inside the window; the next minute reaches five and stops
            // the projection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertTrue(projecting(web));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertFalse(projecting(web));

            // Back again, then the notification's "Parar" goes through AutoStopReceiver.
            companion.presence(BIKE, true);
            assertTrue(projecting(web));
            // Notification numbers count from 1, so the loop walks the shown notifications until
            // it finds one titled with the bike's name. If none is, get throws once the index
            // passes the end.
            int bikeNotification = 1;
            while (!"CFMOTO 675".equals(Notifications.shown(app).get(bikeNotification - 1).getNotification()
                    .extras.getCharSequence(Notification.EXTRA_TITLE))) bikeNotification++;
            Notifications.tap(app, bikeNotification, "Parar");
            assertFalse(projecting(web));
            // Stopping from the notification ends the ride as well.
            assertFalse(RideService.getActive());
        } finally {
            CleanLinkConnector.Companion.setDashHost(null);
        }

        // Both settings are turned off together and then read back from status.
        assertTrue(web.call("AutoConnect", "set", "{\"enabled\":false,\"recordRide\":false}").resolved);
        status = web.call("AutoConnect", "status", "{}").data;
        assertFalse(status.optBoolean("enabled"));
        assertFalse(status.optBoolean("recordRide"));
        assertTrue(web.call("AutoConnect", "disassociate", "{}").resolved);
        assertTrue(web.call("AutoConnect", "status", "{}").data.isNull("bike"));
    }
}
