package br.com.albeto.app.riding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import br.com.albeto.riding.RideService;
import br.com.albeto.safety.SosActivity;
import br.com.albeto.safety.SosAlert;
import br.com.albeto.safety.SosConfig;
import java.time.Duration;
import java.util.Collections;
import kotlin.Pair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
public class RidingPluginTest {
    private WebLayer web;
    private Application app;
    private SensorManager sensors;
    private LocationManager gps;
    private ServiceController<RideService> service;
    private long fixTime = 1_000_000L;

    @Before
    public void setUp() {
        web = WebLayer.start();
        app = web.activity.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    @After
    public void tearDown() {
        RideService.finish(app);
        if (service != null) service.destroy();
        SosAlert.INSTANCE.cancel();
    }

    /** Riding.start as the web UI calls it; the system then runs the service it asked for. */
    private void startRide() {
        WebLayer.Answer started = web.send("Riding", "start", "{}");
        web.answerPermissions(true);
        assertTrue(started.resolved);
        service = Robolectric.buildService(RideService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        gps = (LocationManager) service.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(app).clearNextStartedActivities();
    }

    /** One GPS fix {@code north} metres from the start, a second after the last. */
    private void fix(double north, float speedMps) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.0 + north / 111_195.0);
        l.setLongitude(-46.0);
        l.setAccuracy(5f);
        l.setSpeed(speedMps);
        l.setBearing(0f);
        l.setTime(fixTime += 1000);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(l);
        web.pump(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aRideIsRecordedStoredListedAndConfirmed() throws Exception {
        startRide();
        for (int i = 0; i <= 10; i++) fix(i * 25.0, 25f);
        assertTrue(web.events("state").get(0).getJSONObject("data").getBoolean("active"));
        assertEquals(90.0, web.events("sample").get(0).getJSONObject("data").getDouble("speedKmh"), 0.0);

        JSONObject ride = web.call("Riding", "finish", "{}").data.getJSONObject("ride");
        assertEquals(0.25, ride.getDouble("distanceKm"), 0.01);
        assertEquals(90, ride.getInt("maxSpeedKmh"));
        assertEquals(1, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
        web.call("Riding", "confirmPending", "{\"ids\":[\"" + ride.getString("id") + "\"]}");
        assertEquals(0, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
        assertFalse(web.call("Riding", "status", "{}").data.getBoolean("active"));
    }

    @Test
    public void aTooShortRideIsNotKept() throws Exception {
        startRide();
        for (int i = 0; i <= 3; i++) fix(i * 25.0, 25f);
        assertTrue(web.call("Riding", "finish", "{}").resolved);
        assertEquals(0, web.call("Riding", "pending", "{}").data.getJSONArray("rides").length());
    }

    @Test
    public void aCrashDuringARideWithSosOnOpensTheAlert() throws Exception {
        SosConfig.save(app, true, Collections.singletonList(new Pair<>("Ana", "+5511987654321")));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startRide();
        for (int i = 0; i < 5; i++) fix(i * 17.0, 17f);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {30f, 20f, 60f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        for (int i = 0; i < 7; i++) fix(80.0, 0f);

        assertEquals(SosActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SosAlert.Phase.COUNTING, SosAlert.INSTANCE.getState().getPhase());
        assertFalse(SosAlert.INSTANCE.getState().getTest());
    }

    @Test
    public void leanSourceAndManualZero() throws Exception {
        assertFalse(web.call("Riding", "leanSource", "{}").data.getBoolean("sensorAvailable"));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(gravity);
        assertEquals("invalid_source", web.call("Riding", "setLeanSource", "{\"source\":\"belly\"}").code);
        assertLean(web.call("Riding", "setLeanSource", "{\"source\":\"pocket\"}").data, "pocket", true, false);

        // The phone keeps moving: no zero by the deadline.
        WebLayer.Answer shaky = web.send("Riding", "zeroLean", "{}");
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setValues(new float[] {i % 2 * 5f, 9f, 0f}).setTimestamp(i * 400_000_000L).build());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("not_still", web.await(shaky, 5000).code);

        // Held still for two seconds: the zero is saved.
        WebLayer.Answer still = web.send("Riding", "zeroLean", "{}");
        for (int i = 0; i < 6; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                    .setValues(new float[] {0.5f, 9.8f, 0f}).setTimestamp(i * 500_000_000L).build());
        }
        assertTrue(web.await(still, 5000).data.getBoolean("zeroed"));
        assertLean(web.call("Riding", "leanSource", "{}").data, "pocket", true, true);
    }

    @Test
    public void backgroundLocationIsAskedAfterLocation() throws Exception {
        WebLayer.Answer asked = web.send("Riding", "requestLocationAlways", "{}");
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
