package br.com.albeto.app.qr;

import java.util.HashSet;
import java.util.Set;

/**
 * Marks scanner stages with the time elapsed since the session started. A
 * stage that can recur per frame prints only its first occurrence per
 * session. The clock is injected.
 */
public final class QrTimeline {
    /** The shared prefix of every line. */
    public static final String PREFIX = "[QR] ";

    private final long startMs;
    /**
     * Keys seen this session, guarded by this object's monitor.
     */
    private final Set<String> seen = new HashSet<>();

    /** @param startMs the clock value the session clock zeroes at */
    public QrTimeline(long startMs) {
        this.startMs = startMs;
    }

    /** Elapsed ms at {@code now}, clamped at zero against backwards clocks. */
    public synchronized long elapsed(long now) {
        // Example: start 1000 and now 900 give 0, not -100.
        return Math.max(0, now - startMs);
    }

    /** A formatted line for a stage: PREFIX, the title, " +N ms". */
    public synchronized String line(String title, long now) {
        return PREFIX + title + " +" + elapsed(now) + " ms";
    }

    /**
     * A formatted line only for a stage's first occurrence per session, or null
     * for every repeat.
     */
    public String first(String key, long now) {
        synchronized (this) {
            // The key doubles as the title. add and line run under one lock, so two threads can't
            // both get the first line.
            if (seen.add(key)) return line(key, now);
        }
        // Null means the stage was already printed this session; callers print nothing.
        return null;
    }
}
