package br.com.albeto.sim

/**
 * A simulated route, parsed from a line of blank- or comma-separated tokens.
 *
 * Each token is either `loop`, an alias from the given alias map, a `holdN` countdown,
 * or a file name for the GPX route.
 */
data class SimRouteSpec(
    /** The GPX file named on the line, or null when the line has none or it is not a safe file name. */
    val gpxFile: String?,
    /** Whether the line asked to loop the route. */
    val loop: Boolean,
    /**
     * The builtin key: the first alias named on the line that differs from the default,
     * else the default builtin. Never null.
     */
    val builtin: String,
    /** Countdown seconds from a `holdN` token, or 0 when the line has none. */
    val holdSec: Double = 0.0,
) {
    companion object {
        /**
         * Integer or decimal seconds, e.g. `hold30` gives 30.0 and `HOLD2.5` gives 2.5. A bare
         * `hold` or `hold-1` does not match, so it can become the file-name candidate.
         */
        private val HOLD = Regex("""^hold(\d+(?:\.\d+)?)$""", RegexOption.IGNORE_CASE)

        fun parse(
            text: String,
            aliases: Map<String, String>,
            defaultBuiltin: String,
        ): SimRouteSpec {
            // Repeated separators leave empty tokens, which are dropped. Blank text gives no
            // words, so the result is no file, no loop and the default builtin.
            val words = text.split(' ', '\t', '\n', '\r', ',').map { it.trim() }.filter { it.isNotEmpty() }
            val loop = words.any { it.equals("loop", ignoreCase = true) }
            // The first `holdN` token gives the countdown; without one it is 0.
            val hold = words.firstNotNullOfOrNull { holdSeconds(it) } ?: 0.0
            // Builtin keys of all tokens that are aliases (matched case-insensitively).
            val routeAliases = words.mapNotNull { aliases[it.lowercase()] }
            // Prefer any alias other than the default; otherwise fall back to the default.
            val builtin = routeAliases.firstOrNull { it != defaultBuiltin } ?: defaultBuiltin
            // The first token that is none of the recognized ones (`loop`, an alias, a `holdN`),
            // accepted only as a safe file name (no path separators, no traversal).
            val gpxFile = words
                .firstOrNull {
                    // These exclusions must stay in step with the recognition above. The alias
                    // test uses the lower-cased token, so only lower-case alias keys can ever
                    // match.
                    !it.equals("loop", ignoreCase = true) &&
                        it.lowercase() !in aliases &&
                        holdSeconds(it) == null
                }
                ?.takeIf { isSafeFileName(it) }
            // Only the first unrecognized token is considered. If it fails the safe-name check,
            // gpxFile is null and later tokens are not tried.
            return SimRouteSpec(gpxFile, loop, builtin, hold)
        }

        /** A plain file name: non-empty, no path separators, no traversal. */
        fun isSafeFileName(name: String): Boolean =
            name.isNotEmpty() && '/' !in name && '\\' !in name && name != "." && ".." !in name

        /** Seconds of a `holdN` token, or null when [token] is not one (case-insensitive, decimals allowed). */
        fun holdSeconds(token: String): Double? =
            HOLD.matchEntire(token)?.groupValues?.get(1)?.toDoubleOrNull()
    }
}
