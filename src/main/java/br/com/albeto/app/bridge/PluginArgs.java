package br.com.albeto.app.bridge;

// Defensive decoding for JS-supplied plugin arguments, so every plugin
// coerces the same way.
public final class PluginArgs {

    // Rejection code for missing or malformed arguments.
    public static final String INVALID_ARGUMENT = "invalid_argument";

    private PluginArgs() {}

    // Numeric coercion: non-numbers, NaN and Infinity give null.
    public static Integer roundedInt(Object value) {
        if (!(value instanceof Number)) return null;
        double d = ((Number) value).doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) return null;
        // Clamped to the Int range instead of overflowing, and
        // Math.round instead of truncation.
        long r = Math.max((long) Integer.MIN_VALUE,
                Math.min((long) Integer.MAX_VALUE, Math.round(d)));
        // Examples: 2.5 gives 3, -2.5 gives -2 (halves round up), 3e10 gives Integer.MAX_VALUE.
        return (int) r;
    }

    public static int roundedInt(Object value, int fallback) {
        Integer parsed = roundedInt(value);
        // The fallback applies only to null; an out-of-range number is clamped, not replaced.
        return parsed != null ? parsed : fallback;
    }

    // Booleans must be booleans: JS truthiness coercion would make
    // `{"allow": "false"}` consent.
    public static Boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : null;
    }

    // Trimmed non-empty string, or null.
    public static String text(Object value) {
        if (!(value instanceof String)) return null;
        // Whitespace-only input also gives null.
        String s = ((String) value).trim();
        return s.isEmpty() ? null : s;
    }

    // Message for an omitted or malformed required argument.
    public static String missing(String name) {
        return "Argumento ausente ou inválido: " + name;
    }
}
