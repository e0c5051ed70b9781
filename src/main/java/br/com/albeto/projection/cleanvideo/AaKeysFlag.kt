package br.com.albeto.projection.cleanvideo

/**
 * Parses the whitespace-separated tokens of `aa-keys.flag`: named keys (enter, up, down, left, right,
 * home, back, media, map, phone) and plain numbers become keycodes, `+` / `-` become one scroll step
 * up or down, and any other token becomes a step with no key.
 */
internal object AaKeysFlag {
    const val FILE = "aa-keys.flag"

    /**
     * Pause after each step, the last one included, so a five-token file takes about 3.5 s.
     */
    const val STEP_MS = 700L

    /**
     * key is null for `+`, `-` and any token that is neither a known name nor an integer.
     */
    data class Step(val token: String, val key: Int?, val scroll: Int)

    /**
     * Matching ignores case; token keeps the raw spelling for the log. Blank text gives an empty
     * list. "Up + 12 x" gives key 19, scroll +1, key 12, then a step that does nothing.
     */
    fun parse(text: String): List<Step> = text.trim()
        .split(Regex("\\s+"))
        .filter { it.isNotEmpty() }
        .map { token ->
            when (token.lowercase()) {
                "+" -> Step(token, null, 1)
                "-" -> Step(token, null, -1)
                "enter" -> Step(token, 23, 0)
                "up" -> Step(token, 19, 0)
                "down" -> Step(token, 20, 0)
                "left" -> Step(token, 21, 0)
                "right" -> Step(token, 22, 0)
                "home" -> Step(token, 3, 0)
                "back" -> Step(token, 4, 0)
                "media" -> Step(token, 65537, 0) // MEDIA
                "map" -> Step(token, 65538, 0) // MAP
                "phone" -> Step(token, 65540, 0) // PHONE
                else -> Step(token, token.toIntOrNull(), 0)
            }
        }
}
