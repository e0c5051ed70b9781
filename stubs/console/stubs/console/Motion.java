// The phone's motion sensors, for the console and the tests: the accelerometer, gyroscope and gravity
// sensor the app registers exist (Robolectric's sensor shadow starts with none), a reading reaches the
// listeners registered on its sensor, stamped on the app's clock, and `motion FILE` plays readings:
// every sensor in the file reports every 20 ms of the app's clock (the rate of SENSOR_DELAY_GAME),
// its values interpolated between its rows, from its first row to the end of the file.
// FILE: one row a line, "SECONDS SENSOR X Y Z", SENSOR accel (m/s²), gyro (rad/s) or gravity (m/s²), in
// the phone's axes; # starts a comment.
package stubs.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public final class Motion {
    private static final String[] NAMES = {"accel", "gyro", "gravity"};
    private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};
    private static Paced playing;

    private Motion() {}

    /** The phone gets its accelerometer, gyroscope and gravity sensor. */
    public static void install(Context context) {
        SensorManager sm = context.getSystemService(SensorManager.class);
        for (int type : TYPES) {
            if (sm.getDefaultSensor(type) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** One reading of the sensor of this type, taken at elapsedNanos (SystemClock.elapsedRealtimeNanos). */
    public static void read(Context context, int type, long elapsedNanos, float... values) {
        SensorManager sm = context.getSystemService(SensorManager.class);
        Sensor sensor = sm.getDefaultSensor(type);
        if (sensor == null) throw new IllegalStateException("the phone has no sensor of type " + type);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values.clone()).setTimestamp(elapsedNanos).build(), sensor);
    }

    /** Plays readings' rows from now (readings already playing stop); returns their length in seconds. */
    public static double play(Context context, String text, Runnable done) {
        List<List<double[]>> bySensor = new ArrayList<>();
        for (int s = 0; s < NAMES.length; s++) bySensor.add(new ArrayList<>());
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        for (String[] words : Paced.rows(text)) {
            String form = "SECONDS accel|gyro|gravity X Y Z";
            double[] row = Paced.numbers(words, 2, 3, form);
            int s = List.of(NAMES).indexOf(words[1]);
            if (s < 0) throw new IllegalArgumentException("not " + form + ": " + String.join(" ", words));
            bySensor.get(s).add(row);
            first = Math.min(first, (long) row[0]);
            last = Math.max(last, (long) row[0]);
        }
        long[] at = Paced.every(20, first, last);
        if (playing != null) playing.stop();
        playing = Paced.play(at, (i, elapsedMs) -> {
            for (int s = 0; s < NAMES.length; s++) {
                float[] v = at(bySensor.get(s), at[i]);
                if (v != null) read(context, TYPES[s], elapsedMs * 1_000_000L, v);
            }
        }, done);
        return (last - first) / 1000.0;
    }

    /** The sensor's values at t ms: none before its first row, its last row's after its last. */
    private static float[] at(List<double[]> rows, long t) {
        if (rows.isEmpty() || t < rows.get(0)[0]) return null;
        double[] v = Paced.along(rows, t);
        return new float[] {(float) v[1], (float) v[2], (float) v[3]};
    }
}
