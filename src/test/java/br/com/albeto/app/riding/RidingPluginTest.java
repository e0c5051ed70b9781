/*
 * Drives the Riding plugin through WebLayer calls, with Gps, Motion and SmsRadio feeding fixes and
 * sensor readings and capturing texts. startRide grants the permission and builds the RideService
 * from the intent the plugin started. idle advances the main looper clock in small slices. The
 * tests cover a ride recorded, listed as pending and confirmed, and a short ride that is dropped.
 * They also cover a crash with SOS on texting the crash location, the lean angle from a mounted
 * phone, and a ride kept when its service is destroyed. The remaining tests check lean-source
 * checks and zeroing, and the background-location request. tearDown ends any ride and SOS
 * countdown, so state does not carry into the next test.
 */
package br.com.albeto.app.riding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.os.Looper;
import br.com.albeto.riding.RideService;
import br.com.albeto.safety.SosActivity;
import br.com.albeto.safety.SosAlert;
import br.com.albeto.safety.SosConfig;
import com.getcapacitor.JSObject;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import kotlin.Pair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import stubs.console.Gps;
import stubs.console.Motion;
import stubs.console.SmsRadio;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsRadio.class)
public class RidingPluginTest {
    private WebLayer web;
    private Application app;
    /**
     * Null until startRide runs; tearDown destroys it only if it is set.
     */
    private ServiceController<RideService> service;

    @Before
    public void setUp() {
        web = WebLayer.start();
        app = web.activity.getApplication();
        SmsRadio.install(app);
    }

    @After
    public void tearDown() {
        // Ends any ride and cancels the shared SosAlert, whose state would otherwise leak into the
        // next test.
        RideService.finish(app);
        if (service != null) service.destroy();
        SosAlert.INSTANCE.cancel();
    }

    /** Riding.start as the web UI calls it; the system then runs the service it asked for. */
    private void startRide() {
        WebLayer.Answer started = web.send("Riding", "start", "{}");
        web.answerPermissions(true);
        assertTrue(started.resolved);
        // The service is built from the intent the plugin started, as the system would build it.
        service = Robolectric.buildService(RideService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Clearing the started activities leaves only those the ride starts later, such as
        // SosActivity, for getNextStartedActivity.
        shadowOf(app).clearNextStartedActivities();
    }

    /** One GPS fix {@code north} metres from the start, then a second passes. */
    private void fix(double north, float speedMps) {
        // One degree of latitude is taken as 111,195 m, so 25 m north adds about 0.000225° to
        // −23.0.
        Gps.fix(app, -23.0 + north / 111_195.0, -46.0, speedMps, 0f);
        web.pump(30);
        idle(1000);
    }

    /** The app's clock moves ms, a tenth of a second at a time, the ride's GPS thread keeping up. */
    private void idle(long ms) {
        // Advances the clock in 100 ms slices and pumps the web layer for 2 ms after each, so the
        // GPS thread keeps up with the clock.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            web.pump(2);
        }
    }

    @Test
    public void aRideIsRecordedStoredListedAndConfirmed() throws Exception {
        startRide();
        // Eleven fixes 25 m apart give 250 m at 25 m/s.
        for (int i = 0; i <= 10; i++) fix(i * 25.0, 25f);
        assertTrue(web.events("state").get(0).getJSONObject("data").getBoolean("active"));
        // 25 m/s × 3.6 = 90 km/h.
        assertEquals(90.0, web.events("sample").get(0).getJSONObject("data").getDouble("speedKmh"), 0.0);

        JSONObject ride = web.call("Riding", "finish", "{}").data.getJSONObject("ride");
        // The 250 m of fixes give 0.25 km.
        assertEquals(0.25, ride.getDouble("distanceKm"), 0.01);
        assertEquals(90, ride.getInt("maxSpeedKmh"));
        assertEquals(1, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
        // Confirming the ride's id removes it from the pending list.
        web.call("Riding", "confirmPending", "{\"ids\":[\"" + ride.getString("id") + "\"]}");
        assertEquals(0, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
        assertFalse(web.call("Riding", "status", "{}").data.getBoolean("active"));
    }

    @Test
    public void aTooShortRideIsNotKept() throws Exception {
        startRide();
        // Four fixes cover only 75 m. Finish still resolves, but nothing is stored.
        for (int i = 0; i <= 3; i++) fix(i * 25.0, 25f);
        assertTrue(web.call("Riding", "finish", "{}").resolved);
        assertEquals(0, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
    }

    @Test
    public void aCrashDuringARideWithSosOnTextsTheContactsWhereItHappened() throws Exception {
        SosConfig.save(app, true, Collections.singletonList(new Pair<>("Ana", "+5511987654321")));
        Motion.install(app);
        startRide();
        // 61 km/h north, a jolt of 7 g at second 10, then lying still at the last fix.
        Gps.play(app, "0 -23.0 -46.0 17 0\n10 -23.00153 -46.0 17 0\n11 -23.00160 -46.0 0 0\n30 -23.00160 -46.0 0 0", null);
        Motion.play(app, "0 accel 0 0 9.8\n9.98 accel 0 0 9.8\n10 accel 30 20 60\n10.02 accel 0 0 9.8\n20 accel 0 0 9.8", null);
        // Twenty seconds of clock play both scripts through the jolt at second 10.
        idle(20_000);

        // The crash opens SosActivity and starts a countdown that is not a test alert.
        assertEquals(SosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SosAlert.Phase.COUNTING, SosAlert.INSTANCE.getState().getPhase());
        assertFalse(SosAlert.INSTANCE.getState().getTest());
        // Another 30 s lets the countdown run out, and the text carries the position of the last
        // fix.
        idle(30_000);
        JSONObject sms = SmsRadio.sent().getJSONArray("sms").getJSONObject(0);
        assertEquals("+5511987654321", sms.getString("to"));
        assertTrue(sms.getString("text").contains("https://maps.google.com/?q=-23.001600,-46.000000"));
    }

    @Test
    public void aMountedPhoneLeaningThirtyDegreesIsReported() throws Exception {
        Motion.install(app);
        assertLean(web.call("Riding", "setLeanSource", "{\"source\":\"mounted\"}").data, "mounted", true, false);
        // The zero waits until readings arrive; the three still seconds below let it resolve.
        WebLayer.Answer zeroed = web.send("Riding", "zeroLean", "{}");
        Motion.play(app, "0 gravity 0 9.81 0\n0 gyro 0 0 0\n3 gyro 0 0 0", null);
        idle(3000);
        assertTrue(web.await(zeroed, 5000).data.getBoolean("zeroed"));
        startRide();
        // Stopped, the bike leans 30° to one side over a second and stays there.
        Motion.play(app, "0 gravity 0 9.81 0\n1 gravity 0 9.81 0\n2 gravity 4.905 8.496 0\n5 gravity 4.905 8.496 0\n"
                + "0 gyro 0 0 0\n1 gyro 0 0 0.52\n2 gyro 0 0 0\n5 gyro 0 0 0", null);
        idle(5000);
        List<JSObject> samples = web.events("sample");
        // Only the size of the angle is checked, within 1°, because the side decides its sign.
        assertEquals(30, Math.abs(samples.get(samples.size() - 1).getJSONObject("data").getDouble("leanDeg")), 1);
    }

    @Test
    public void aRideWhoseServiceIsStoppedIsKeptAsPending() throws Exception {
        startRide();
        for (int i = 0; i <= 10; i++) fix(i * 25.0, 25f);
        // Destroying the service without finishing the ride still leaves the ride in the pending
        // list.
        service.destroy();
        service = null;
        assertEquals(1, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
    }

    @Test
    public void leanSourceAndManualZero() throws Exception {
        // Before Motion.install there is no lean sensor.
        assertFalse(web.call("Riding", "leanSource", "{}").data.getBoolean("sensorAvailable"));
        Motion.install(app);
        assertEquals("invalid_source", web.call("Riding", "setLeanSource", "{\"source\":\"belly\"}").code);
        assertLean(web.call("Riding", "setLeanSource", "{\"source\":\"pocket\"}").data, "pocket", true, false);

        // The phone keeps moving: no zero by the deadline.
        WebLayer.Answer shaky = web.send("Riding", "zeroLean", "{}");
        // Six gravity readings 400 ms apart swing x between 0 and 5. After 16 s the zero gives up
        // with the code not_still.
        for (int i = 0; i < 6; i++) {
            Motion.read(app, Sensor.TYPE_GRAVITY, i * 400_000_000L, i % 2 * 5f, 9f, 0f);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("not_still", web.await(shaky, 5000).code);

        // Held still for two seconds: the zero is saved.
        WebLayer.Answer still = web.send("Riding", "zeroLean", "{}");
        // Six steady readings 500 ms apart span 2.5 s, enough for the zero to be saved without
        // advancing the clock.
        for (int i = 0; i < 6; i++) {
            Motion.read(app, Sensor.TYPE_GRAVITY, i * 500_000_000L, 0.5f, 9.8f, 0f);
        }
        assertTrue(web.await(still, 5000).data.getBoolean("zeroed"));
        assertLean(web.call("Riding", "leanSource", "{}").data, "pocket", true, true);
    }

    @Test
    public void backgroundLocationIsAskedAfterLocation() throws Exception {
        WebLayer.Answer asked = web.send("Riding", "requestLocationAlways", "{}");
        // Foreground location is asked first and background location after it, so two prompts are
        // answered.
        web.answerPermissions(true);
        web.answerPermissions(true);
        assertTrue(asked.data.getBoolean("granted"));
    }

    private static void assertLean(JSONObject lean, String source, boolean sensor, boolean zeroed) throws Exception {
        assertEquals(source, lean.getString("source"));
        assertEquals(sensor, lean.getBoolean("sensorAvailable"));
        assertEquals(zeroed, lean.getBoolean("zeroed"));
    }
}
