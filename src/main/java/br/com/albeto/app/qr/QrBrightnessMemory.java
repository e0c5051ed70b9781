/*
 * Persists one exposure offset, in stops, as a float in a private preferences file reached through
 * the application context; load reads it back and save writes it. Both sides screen out NaN and
 * infinity, so a caller only ever gets a finite value or null.
 */
package br.com.albeto.app.qr;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The scanner's exposure memory, stored as stops. Unreadable or non-finite
 * values load as null; failures are ignored.
 */
final class QrBrightnessMemory {
    static final String PREFS = "albeto_qr";
    static final String KEY_STOPS = "brightness_stops";

    private QrBrightnessMemory() {
    }

    static Double load(Context context) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (!prefs.contains(KEY_STOPS)) return null;
            float stops = prefs.getFloat(KEY_STOPS, Float.NaN);
            return Float.isNaN(stops) || Float.isInfinite(stops) ? null : (double) stops;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void save(Context context, double stops) {
        if (Double.isNaN(stops) || Double.isInfinite(stops)) return;
        try {
            // The double is narrowed to float before writing, so a later load returns the nearest
            // float value rather than the exact double that was saved.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putFloat(KEY_STOPS, (float) stops).apply();
        } catch (Exception ignored) {
        }
    }
}
