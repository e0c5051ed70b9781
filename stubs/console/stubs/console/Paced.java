// Plays steps at offsets of the app's clock, for the phone's GPS and motion sensors (Gps, Motion): each
// step runs on the main looper once SystemClock has moved that far past the start, and is stamped with
// the app-clock time it was due at (elapsedRealtime), as a sensor stamps its readings. Nothing here
// moves the clock. Also reads the rows of their input.
package stubs.console;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.List;

final class Paced implements Runnable {
    interface Step {
        void at(int i, long elapsedMs);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long[] at;
    private final Step step;
    private final Runnable done;
    private final long startUptime = SystemClock.uptimeMillis();
    private final long startElapsed = SystemClock.elapsedRealtime();
    private int next;

    private Paced(long[] at, Step step, Runnable done) {
        this.at = at;
        this.step = step;
        this.done = done;
    }

    /** Starts playing: step i runs at offset at[i] (ms, ascending) from now; done (if any) runs after the last. */
    static Paced play(long[] at, Step step, Runnable done) {
        Paced paced = new Paced(at, step, done);
        paced.run();
        return paced;
    }

    void stop() {
        main.removeCallbacks(this);
        next = at.length + 1;
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis() - startUptime;
        while (next < at.length && at[next] <= now) {
            int i = next++;
            step.at(i, startElapsed + at[i]);
        }
        if (next < at.length) main.postAtTime(this, startUptime + at[next]);
        else if (next++ == at.length && done != null) done.run();
    }

    /** The rows of a text: words split on blanks; blank lines and lines starting with # are left out. */
    static List<String[]> rows(String text) {
        List<String[]> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\s+"));
        }
        if (rows.isEmpty()) throw new IllegalArgumentException("no rows");
        return rows;
    }

    /** Offsets every periodMs from first to last (ms). */
    static long[] every(long periodMs, long first, long last) {
        long[] at = new long[(int) ((last - first) / periodMs) + 1];
        for (int i = 0; i < at.length; i++) at[i] = first + i * periodMs;
        return at;
    }

    /** The row at t ms (rows by their first number, ascending): linear between the rows around it, the first
     * row's before them, the last row's after. */
    static double[] along(List<double[]> rows, long t) {
        int j = 0;
        while (j + 2 < rows.size() && rows.get(j + 1)[0] <= t) j++;
        double[] a = rows.get(j), b = rows.get(Math.min(j + 1, rows.size() - 1)), v = a.clone();
        double f = b[0] > a[0] ? Math.min(1, Math.max(0, (t - a[0]) / (b[0] - a[0]))) : 0;
        for (int k = 1; k < v.length; k++) v[k] = a[k] + (b[k] - a[k]) * f;
        return v;
    }

    /** A row's words as numbers, seconds as ms first, then the words from index first on (count numbers). */
    static double[] numbers(String[] words, int first, int count, String form) {
        if (words.length != first + count) throw new IllegalArgumentException("not " + form + ": " + String.join(" ", words));
        double[] row = new double[1 + count];
        try {
            row[0] = Math.round(Double.parseDouble(words[0]) * 1000);
            for (int k = 0; k < count; k++) row[1 + k] = Double.parseDouble(words[first + k]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not " + form + ": " + String.join(" ", words));
        }
        return row;
    }
}
