// The phone's GPS, for the console and the tests: a fix from the GPS provider, stamped on the app's clock,
// reaches the app's location listeners (through Phone.feed), and `gps FILE` plays a drive: one fix a
// second of the app's clock along the file's rows, interpolated between them.
// FILE: one row a line, "SECONDS LAT LON SPEED BEARING" (seconds from the start, degrees, m/s, degrees
// from north); # starts a comment.
package stubs.console;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;

public final class Gps {
    /** The wall-clock time at app-clock zero: a fix's UTC time moves with the app's clock. */
    private static final long EPOCH = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    private static Paced playing;

    private Gps() {}

    /** One fix at this moment of the app's clock. */
    public static void fix(Context context, double lat, double lon, float speedMps, float bearingDeg) {
        fix(context, lat, lon, speedMps, bearingDeg, SystemClock.elapsedRealtime());
    }

    /** One fix taken at elapsedMs (SystemClock.elapsedRealtime), 5 m accurate. */
    static void fix(Context context, double lat, double lon, float speedMps, float bearingDeg, long elapsedMs) {
        Location l = Phone.fix(LocationManager.GPS_PROVIDER, lat, lon, 5f);
        l.setSpeed(speedMps);
        l.setBearing(bearingDeg);
        l.setTime(EPOCH + elapsedMs);
        l.setElapsedRealtimeNanos(elapsedMs * 1_000_000L);
        Phone.feed(context.getApplicationContext(), l);
    }

    /** Plays a drive's rows from now (a drive already playing stops); returns its length in seconds. */
    public static double play(Context context, String text, Runnable done) {
        List<double[]> rows = new ArrayList<>();
        for (String[] words : Paced.rows(text)) {
            double[] row = Paced.numbers(words, 1, 4, "SECONDS LAT LON SPEED BEARING");
            // Each bearing within half a turn of the one before, so that it turns the short way between rows.
            if (!rows.isEmpty()) {
                double before = rows.get(rows.size() - 1)[4];
                row[4] = before + ((row[4] - before) % 360 + 540) % 360 - 180;
            }
            rows.add(row);
        }
        long first = (long) rows.get(0)[0], last = (long) rows.get(rows.size() - 1)[0];
        long[] at = Paced.every(1000, first, last);
        if (playing != null) playing.stop();
        playing = Paced.play(at, (i, elapsedMs) -> {
            double[] f = Paced.along(rows, at[i]);
            fix(context, f[1], f[2], (float) f[3], (float) ((f[4] % 360 + 360) % 360), elapsedMs);
        }, done);
        return (last - first) / 1000.0;
    }
}
