/*
 * Robolectric tests drive the Permissions plugin through the WebLayer stub. They check the
 * per-group status report and requests that open the system dialog only for what is still missing.
 * They also check that background location is asked only once location is granted, and that
 * openSettings opens the app's details screen.
 */
package br.com.albeto.app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
public class PermissionsPluginTest {
    @Test
    public void statusFollowsWhatTheDialogGranted() {
        WebLayer web = WebLayer.start();
        // A fresh app reports location as prompt.
        assertEquals("prompt", web.call("Permissions", "status", "{}").data.getString("location"));

        WebLayer.Answer asked = web.send("Permissions", "request", "{\"permissions\":[\"location\",\"sms\"]}");
        assertFalse(asked.done);
        // The two groups asked for expand to three Android permissions in one dialog.
        String[] requested = shadowOf(web.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, requested.length);
        web.answerPermissions(true);
        assertTrue(asked.resolved);
        assertEquals("granted", asked.data.getString("location"));
        assertEquals("granted", asked.data.getString("sms"));
        // Bluetooth was not in the request, so it stays prompt.
        assertEquals("prompt", asked.data.getString("bluetooth"));

        // Background location is asked only now that location is granted, and a refusal sticks.
        WebLayer.Answer background = web.send("Permissions", "requestBackgroundLocation", "{}");
        web.answerPermissions(false);
        assertEquals("denied", background.data.getString("backgroundLocation"));
    }

    @Test
    public void nothingPendingResolvesWithoutADialog() {
        WebLayer web = WebLayer.start();
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // SEND_SMS is already granted and backgroundLocation is skipped without location, so the
        // request resolves at once.
        WebLayer.Answer answer = web.send("Permissions", "request", "{\"permissions\":[\"sms\",\"backgroundLocation\"]}");
        assertTrue(answer.resolved);
        assertEquals("granted", answer.data.getString("sms"));
        // Without location, background location is not asked either.
        assertTrue(web.send("Permissions", "requestBackgroundLocation", "{}").resolved);
        // Neither call raised a dialog.
        assertEquals(null, shadowOf(web.activity).getLastRequestedPermission());
    }

    @Test
    public void openSettingsOpensTheAppDetails() {
        WebLayer web = WebLayer.start();
        assertTrue(web.call("Permissions", "openSettings", "{}").resolved);
        Intent intent = shadowOf(web.activity.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:br.com.albeto.app", intent.getDataString());
    }
}
