/*
 * Robolectric tests drive the MusicSync plugin through the WebLayer stub, together with a
 * connected LedStrip stub and the Sound shadows. Start needs a connected strip, the microphone
 * permission and a capture-consent screen answered with RESULT_OK before it starts
 * MusicSyncService. The tests then run that service themselves through a ServiceController. The
 * first test feeds a synthetic kick-drum WAV and counts colour frames; it also checks that a
 * disconnect and a stop each reach the service as a further start command. The second test checks
 * the refusals.
 */
package br.com.albeto.app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import br.com.albeto.accessory.music.MusicSyncService;
import com.getcapacitor.JSObject;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import stubs.console.Sound;
import stubs.console.WebLayer;
import stubs.ledstrip.LedStrip;

@RunWith(RobolectricTestRunner.class)
public class MusicSyncPluginTest {
    @Test
    @Config(shadows = {Sound.ConsentShadow.class, Sound.PlainRecordShadow.class})
    public void theLightFollowsAKickDrumUntilStopped() throws Exception {
        // A 60 Hz kick of 80 ms every 480 ms at 48 kHz, the rest near silence, as a WAV file played on repeat.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * 23_040).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM header: format 1, mono, 48000 Hz, byte rate 96000 = 48000 × 2 bytes, block
        // align 2, 16 bits; the data holds 2 × 23040 = 46080 bytes and the RIFF size is 36 +
        // 46080.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * 23_040).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(48_000).putInt(96_000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(2 * 23_040);
        // 23040 samples last 480 ms at 48 kHz; the first 3840, 80 ms, carry the 60 Hz sine at
        // amplitude 20000, the rest a faint signal at amplitude 30.
        for (int t = 0; t < 23_040; t++) {
            wav.putShort((short) (t < 3_840 ? 20_000 * Math.sin(2 * Math.PI * 60 * t / 48_000.0) : 30 * Math.sin(t)));
        }
        File kick = File.createTempFile("kick", ".wav");
        kick.deleteOnExit();
        Files.write(kick.toPath(), wav.array());
        Sound.play(kick);
        WebLayer web = WebLayer.start();
        LedStrip strip = connect(web);
        WebLayer.Answer started = web.send("MusicSync", "start", START);
        web.answerPermissions(true);
        web.answerActivity(Activity.RESULT_OK, new Intent());
        assertEquals(true, started.resolved);
        // Robolectric only records a started service, so the recorded intent is taken and the
        // service is built and started here.
        ServiceController<MusicSyncService> service = runService(shadowOf(web.activity.getApplication()).getNextStartedService());
        // The app's clock moves on (the capture reading the sound at its pace) until a few kicks are heard, 20 s at most.
        int colours = 0;
        // Each pass moves the main looper on by 100 ms, so 200 passes cap the wait at 20 s;
        // colours is recounted from scratch as the frames with 0x05 at index 2, and the loop ends
        // once more than three are seen.
        for (int i = 0; i < 200 && colours <= 3; i++) {
            web.pump(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            colours = 0;
            for (byte[] frame : strip.getFrames()) if (frame[2] == 0x05) colours++;
        }
        assertEquals(true, web.call("MusicSync", "status", "{}").data.optBoolean("running"));
        assertTrue(colours > 3); // beat mode steps the hue on each kick

        // Dropping the light in Devices drops it from the running sync.
        web.call("Devices", "disconnect", "{\"address\":\"AA:00:00:00:00:03\"}");
        // The disconnect starts the service again, and its intent goes to the same running
        // instance as start id 2; stop below follows as start id 3.
        service.withIntent(shadowOf(web.activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, web.call("MusicSync", "status", "{}").data.optJSONArray("addresses").length());
        web.call("MusicSync", "stop", "{}");
        service.withIntent(shadowOf(web.activity.getApplication()).getNextStartedService()).startCommand(0, 3);
        assertFalse(web.call("MusicSync", "status", "{}").data.optBoolean("running"));
    }

    /**
     * Builds the service with the given intent, creates it and delivers the intent as start id 1.
     */
    private static ServiceController<MusicSyncService> runService(Intent intent) {
        return Robolectric.buildService(MusicSyncService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Enables the adapter and grants BLUETOOTH_CONNECT so no dialog opens, then connects the
     * LEDBLE-9 strip at the address that START names, without checking the answer.
     */
    private static LedStrip connect(WebLayer web) {
        shadowOf(((BluetoothManager) web.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(web.activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        LedStrip strip = new LedStrip("LEDBLE-9", "AA:00:00:00:00:03");
        strip.appear(web.activity);
        web.call("Devices", "connect", "{\"address\":\"AA:00:00:00:00:03\",\"name\":\"LEDBLE-9\"}");
        web.pump(20);
        return strip;
    }

    private static final String START = "{\"addresses\":[\"AA:00:00:00:00:03\"],\"mode\":\"beat\"}";

    @Test
    public void startNeedsALightTheMicrophoneAndTheCaptureConsent() throws Exception {
        WebLayer web = WebLayer.start();
        // With no connected light, start is refused with no_devices.
        assertEquals("no_devices", web.call("MusicSync", "start", START).code);
        connect(web);
        WebLayer.Answer refused = web.send("MusicSync", "start", START);
        web.answerPermissions(true);
        assertNotNull(web.startedActivity()); // the capture consent screen
        web.answerActivity(Activity.RESULT_CANCELED, null);
        assertEquals("capture_denied", refused.code);

        // With consent the service starts; without a media projection to be had here it stops as
        // the code says, and the state tells why.
        WebLayer.Answer started = web.send("MusicSync", "start", START);
        web.answerActivity(Activity.RESULT_OK, new Intent());
        assertEquals(true, started.resolved);
        Intent service = shadowOf(web.activity.getApplication()).getNextStartedService();
        assertEquals("br.com.albeto.music.START", service.getAction());
        runService(service);
        JSObject state = web.call("MusicSync", "status", "{}").data;
        assertFalse(state.optBoolean("running"));
        assertEquals("capture_denied", state.optString("reason"));
        web.call("Devices", "disconnect", "{\"address\":\"AA:00:00:00:00:03\"}"); // the controller is process-wide
    }
}
