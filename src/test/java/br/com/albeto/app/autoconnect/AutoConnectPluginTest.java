package br.com.albeto.app.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.Looper;
import br.com.albeto.autoconnect.AutoConnect;
import br.com.albeto.autoconnect.BikePresenceService;
import br.com.albeto.projection.AndroidAutoService;
import br.com.albeto.projection.cleanlink.CleanLinkConnector;
import br.com.albeto.riding.RideService;
import com.getcapacitor.JSObject;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import stubs.console.WebLayer;

/**
 * AutoConnect through the web layer and the companion-device service. One flow, as AutoConnect keeps
 * the first application context it meets for its delayed stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectPluginTest {
    private static final String BIKE = "AA:BB:CC:DD:EE:01";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next start of AndroidAutoService (the ride's starts are skipped), or null. */
    private Intent nextProjectionIntent() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AndroidAutoService.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void associateThenThePresenceServiceStartsAndStopsTheProjection() throws Exception {
        WebLayer web = WebLayer.start();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.companion_device_setup", false);
        assertFalse(web.call("AutoConnect", "status", "{}").data.optBoolean("supported"));
        assertEquals("failed", web.call("AutoConnect", "associate", "{}").code);

        shadowOf(app.getPackageManager()).setSystemFeature("android.software.companion_device_setup", true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        WebLayer.Answer associate = web.send("AutoConnect", "associate", "{}");
        web.answerPermissions(true);
        // The system's part: the companion-device manager offers its chooser, the rider picks the bike.
        CompanionDeviceManager cdm = app.getSystemService(CompanionDeviceManager.class);
        shadowOf(cdm).getLastAssociationCallback().onAssociationPending(
                PendingIntent.getActivity(app, 0, new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        web.pump(10);
        BluetoothDevice bike = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(BIKE);
        shadowOf(bike).setName("CFMOTO 675");
        web.answerActivity(Activity.RESULT_OK, new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, bike));
        JSObject created = web.await(associate, 5000).data;
        assertEquals(BIKE, created.getString("address"));
        assertEquals("CFMOTO 675", created.getString("name"));
        shadowOf(cdm).addAssociation(BIKE);
        JSObject status = web.call("AutoConnect", "status", "{}").data;
        assertTrue(status.optBoolean("enabled"));
        assertEquals(BIKE, status.getJSONObject("bike").getString("address"));

        CleanLinkConnector.Companion.setDashHost("127.0.0.1");
        try {
            BikePresenceService presence = Robolectric.buildService(BikePresenceService.class).create().get();
            presence.onDeviceAppeared("AA:BB:CC:DD:EE:99");
            assertEquals(null, nextProjectionIntent());
            presence.onDeviceAppeared(BIKE);
            ServiceController<AndroidAutoService> projection =
                    Robolectric.buildService(AndroidAutoService.class, nextProjectionIntent()).create().startCommand(0, 1);
            assertTrue(AutoConnect.projectionStartedByAuto());
            assertEquals("auto", RideService.origin());

            // Gone: the projection stops once the bike has been away for the 5-minute window.
            presence.onDeviceDisappeared(BIKE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertEquals(null, nextProjectionIntent());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            projection.withIntent(nextProjectionIntent()).startCommand(0, 2);
            assertTrue(shadowOf(projection.get()).isStoppedBySelf());
            projection.destroy();

            // Back again, then the notification's "Parar" goes through AutoStopReceiver.
            presence.onDeviceAppeared(BIKE);
            projection = Robolectric.buildService(AndroidAutoService.class, nextProjectionIntent()).create().startCommand(0, 1);
            Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            assertEquals("Parar", shown.actions[0].title);
            shown.actions[0].actionIntent.send();
            web.pump(10);
            projection.withIntent(nextProjectionIntent()).startCommand(0, 2);
            assertTrue(shadowOf(projection.get()).isStoppedBySelf());
            projection.destroy();
        } finally {
            CleanLinkConnector.Companion.setDashHost(null);
        }

        assertTrue(web.call("AutoConnect", "set", "{\"enabled\":false,\"recordRide\":false}").resolved);
        status = web.call("AutoConnect", "status", "{}").data;
        assertFalse(status.optBoolean("enabled"));
        assertFalse(status.optBoolean("recordRide"));
        assertTrue(web.call("AutoConnect", "disassociate", "{}").resolved);
        assertTrue(web.call("AutoConnect", "status", "{}").data.isNull("bike"));
    }
}
