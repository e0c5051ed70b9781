package br.com.albeto.projection.logredaction

/**
 * Redacts secrets and identifiers from a single log line.
 *
 * A line the rules below don't recognise as containing a secret passes through unchanged rather
 * than being dropped. The one exception is [redactLogLine] failing outright on a line the rules do
 * not anticipate, where the whole line is replaced with [SECRET_MASK] rather than exported verbatim.
 *
 * ### Rules
 *
 *  - a secret value (under a password, pin or pre-shared-key key) becomes [SECRET_MASK];
 *  - a head-unit identifier (under a `huid`/`carHuid` key) keeps its first [MIN_KEEP] characters and,
 *    when long enough, a short tail, around [CUT_MARKER];
 *  - any other identifier becomes [CUT_MARKER], followed by a short tail when long enough;
 *  - a MAC address keeps its last two octets.
 *
 * Element order matters: secrets are masked first and the identifier pass runs *over* the masks.
 *
 * ***Json rules.*** Handles Json with and without escaping.
 *
 * ***Total.*** [redactLogLine] never lets a [RuntimeException] out: should a rule fail, the line is
 * replaced wholesale with [SECRET_MASK].
 */
fun redactLogLine(line: String): String =
    try {
        // Each pass reads the previous pass's output. Addresses are masked last because cutForKey
        // leaves a whole MAC value alone so that this pass can give it the address shape.
        line
            .maskQuotedSecrets()
            .maskKeyValueSecrets()
            .cutQuotedIdentifiers()
            .cutEscapedQuotedIdentifiers()
            .cutNumericIdentifiers()
            .cutBareIdentifiers()
            .cutIdFields()
            .cutBikeLines()
            .maskHardwareAddresses()
    } catch (e: RuntimeException) {
        // A line the rules do not anticipate is dropped, not exported.
        SECRET_MASK
    }

// region Word matching
//
// Case-insensitive ASCII comparisons over a `[start, end)` region of a line; the words to compare
// against are given in lower case.

/** True when [lowerWord] is the whole of `this[start..<end]`, compared case-insensitively. */
private fun String.regionEqualsIgnoreCase(
    start: Int,
    end: Int,
    lowerWord: String,
): Boolean {
    // A length mismatch exits before any character is read. Only the region's characters are
    // folded, so [lowerWord] must already be lower case.
    if (end - start != lowerWord.length) return false
    for (index in lowerWord.indices) {
        if (this[start + index].asciiLower() != lowerWord[index]) return false
    }
    return true
}

private fun String.regionIsOneOf(
    start: Int,
    end: Int,
    lowerWords: Array<String>,
): Boolean = lowerWords.any { regionEqualsIgnoreCase(start, end, it) }

/**
 * A suffix longer than the region is skipped, so nothing is read before [start]. For example,
 * `deeplinkPwd` ends with "pwd".
 */
private fun String.regionEndsWithOneOf(
    start: Int,
    end: Int,
    lowerWords: Array<String>,
): Boolean =
    lowerWords.any { suffix ->
        end - start >= suffix.length && regionEqualsIgnoreCase(end - suffix.length, end, suffix)
    }

/** True when [lowerWord] occurs anywhere in `this[start..<end]`, case-insensitively. */
private fun String.regionContainsIgnoreCase(
    start: Int,
    end: Int,
    lowerWord: String,
): Boolean = (start..end - lowerWord.length).any { regionEqualsIgnoreCase(it, it + lowerWord.length, lowerWord) }

// endregion

// region Scanning
//
// One-pass readers, total over their input (every index is guarded against the range it is handed).

/** The index of the first character at or after [from] that is not whitespace - `length` if none. */
private fun String.skipSpaces(from: Int): Int {
    var index = from
    while (index < length && this[index].isSpace()) index += 1
    return index
}

/** The index just past the word run that begins at [from]. */
private fun String.endOfWord(from: Int): Int {
    var index = from
    while (index < length && this[index].isWordChar()) index += 1
    return index
}

/** The index just past the non-whitespace run that begins at [from]. */
private fun String.endOfNonSpace(from: Int): Int {
    var index = from
    while (index < length && !this[index].isSpace()) index += 1
    return index
}

/** The index just past the ':' (and the spaces after it) that follows [from], or `-1` when the next token is something else. */
private fun String.afterColon(from: Int): Int {
    val colon = skipSpaces(from)
    // Returns `-1` when there is no colon. It can return `length` when the colon ends the line, so
    // callers also check the result against `length`.
    return if (colon < length && this[colon] == ':') skipSpaces(colon + 1) else -1
}

/** The index of the quote that closes a string opened just before [from]. With [honourEscapes], a backslash skips the character after it. */
private fun String.endOfQuoted(
    from: Int,
    honourEscapes: Boolean,
): Int {
    var index = from
    while (index < length) {
        when (this[index]) {
            '"' -> return index
            '\\' if honourEscapes -> index += 2
            else -> index += 1
        }
    }
    return length
}

/**
 * The index of the closing quote of a string whose own quotes arrive backslashed, e.g.
 * `{\"h\":\"S5\",\"k\":\"…`.
 *
 * A `\"` closes it at its backslash; a `\\\"` closes it at its quote.
 */
private fun String.endOfEscapedQuoted(from: Int): Int {
    var index = from
    while (index < length) {
        when {
            this[index] == '"' -> {
                return index
            }

            this[index] != '\\' -> {
                index += 1
            }

            // Past here all indexes are checked due to maybe encountering escaped characters.
            index + 1 >= length -> {
                // A lone trailing backslash leaves the string unterminated, so it runs to the end
                // of the line.
                return length
            }

            this[index + 1] == '"' -> {
                // This closes at the backslash, so the `\"` stays outside the value being
                // replaced.
                return index
            }

            index + 2 < length && this[index + 1] == '\\' && this[index + 2] == '"' -> {
                // Both backslashes stay inside the value, and only the quote closes it.
                return index + 2
            }

            index + 2 < length && this[index + 1] == '\\' && this[index + 2] == '\\' -> {
                // Four backslashes are skipped as two escaped pairs. When only three characters
                // remain, advancing three lands exactly on `length`.
                index += 2 + if (index + 3 < length) 2 else 1
            }

            index + 2 < length && this[index + 1] == '\\' -> {
                index += 3
            }

            else -> {
                index += 2
            }
        }
    }
    return length
}

// endregion

// region Values and markers

/** The form [maskHardwareAddresses] produces: six octets, the first four starred. */
private fun String.looksMasked(): Boolean =
    length == HARDWARE_ADDRESS_LENGTH &&
        startsWith(ADDRESS_MASK_PREFIX) &&
        this[12].isHexDigit() &&
        this[13].isHexDigit() &&
        this[14] == ':' &&
        this[15].isHexDigit() &&
        this[16].isHexDigit()

/** True when this value carries one of this file's own elision markers, so cutting it again is wrong. */
private fun String.looksCut(): Boolean {
    if (looksMasked()) return true
    var index = 0
    while (index < length && this[index] != ELLIPSIS && this[index] != '*') {
        index += 1
    }
    // The first marker must be the ellipsis, after a head of at most [MIN_KEEP] characters. No
    // marker at all, or a leading `*`, means the value is not one of ours.
    if (index > MIN_KEEP || index >= length || this[index] != ELLIPSIS) return false
    val stars = index + 1
    var beyond = stars
    while (beyond < length && this[beyond] == '*') beyond += 1
    val starCount = beyond - stars
    // [CUT_MARKER] carries four stars, so its own output always falls in this range.
    if (starCount !in 4..8) return false
    // The kept tail must not itself hold a marker and is at most [MIN_KEEP] characters long.
    var tail = beyond
    while (tail < length) {
        if (this[tail] == ELLIPSIS || this[tail] == '*') return false
        tail += 1
    }
    // Both `ABCD…****JKL` and `…****9012` pass, so a second pass leaves them byte for byte.
    return length - beyond <= MIN_KEEP
}

/**
 * The longest clean run of this value's final up-to-[tail]-char window - no ellipsis or asterisks in
 * the output.
 */
private fun String.cleanTail(tail: Int): String {
    // For example, `"ab…*xyz".cleanTail(4)` looks at the window `*xyz` and returns `xyz`. [tail]
    // must not exceed `length`; callers only call this on values longer than seven.
    val start = length - tail
    for (index in length - 1 downTo start) {
        if (this[index].isMarkerChar()) return substring(index + 1)
    }
    return substring(start)
}

/** The longest clean run of this value's first [MIN_KEEP] chars - no ellipsis or asterisks in the output. */
private fun String.cleanHead(): String {
    // Needs at least [MIN_KEEP] characters; callers only reach this with more than four.
    for (index in 0 until MIN_KEEP) {
        if (this[index].isMarkerChar()) return substring(0, index)
    }
    return substring(0, MIN_KEEP)
}

/**
 * Elides this value to [CUT_MARKER], followed, when [keepTail] and the value is longer than seven
 * characters, by its last three (up to eleven characters) or [MIN_TAIL] clean characters.
 */
private fun String.genericCut(keepTail: Boolean = true): String =
    when {
        // Values of up to four characters stay as they are.
        length <= 4 -> this

        // An already-cut value is left untouched - the elision shape must survive this pass byte for byte.
        looksCut() -> this

        // For example, `12345` becomes `…****`.
        length <= 7 || !keepTail -> CUT_MARKER

        // For example, `12345678` becomes `…****678`, and the 12-character `123456789012` becomes
        // `…****9012`.
        length <= 11 -> "$CUT_MARKER${cleanTail(MIN_TAIL - 1)}"

        else -> "$CUT_MARKER${cleanTail(MIN_TAIL)}"
    }

/**
 * Like [genericCut], but keeps the first clean [MIN_KEEP] characters ahead of [CUT_MARKER], and the
 * last three only when [keepTail] and the value is longer than eleven characters.
 */
private fun String.headUnitCut(keepTail: Boolean = true): String =
    when {
        length <= 4 -> this

        // An already-cut value is left untouched - the elision shape must survive this pass byte for byte.
        looksCut() -> this

        // For example, `ABCDEFGH` becomes `ABCD…****`, and `ABCDEFGHIJKL` becomes `ABCD…****JKL`.
        length <= 11 || !keepTail -> "${cleanHead()}$CUT_MARKER"

        else -> "${cleanHead()}$CUT_MARKER${cleanTail(MIN_TAIL - 1)}"
    }

/** The six `xx<sep>…` octet pairs of a MAC address: each hex, and the separator repeated throughout. */
private fun String.isAddressAt(at: Int): Boolean {
    if (at + HARDWARE_ADDRESS_LENGTH > length) return false
    // The separator is taken from the third character and must recur in all five places, so a mix
    // such as `aa:bb-cc…` is rejected.
    val separator = this[at + OCTET_SIZE]
    if (!separator.isAddressSeparator()) return false
    for (octet in 0 until OCTET_COUNT) {
        // Octet n starts at `at + n * 3`, so the sixth octet starts at `at + 15`.
        val base = at + octet * (OCTET_SIZE + 1)
        if (!this[base].isHexDigit() || !this[base + 1].isHexDigit()) return false
        if (octet < OCTET_COUNT - 1 && this[base + OCTET_SIZE] != separator) return false
    }
    return true
}

/**
 * The value must be exactly 17 characters, so an address with anything around it is not treated as
 * one here.
 */
private fun String.isHardwareAddress(): Boolean = length == HARDWARE_ADDRESS_LENGTH && isAddressAt(0)

/**
 * Cuts [value], found under the key at `this[keyStart..<keyEnd]`.
 *
 * A MAC address is left whole here for [maskHardwareAddresses]; a head-unit key keeps its prefix.
 */
private fun String.cutForKey(
    keyStart: Int,
    keyEnd: Int,
    value: String,
    keepTail: Boolean = true,
): String =
    when {
        // For example, `"btmac":"AA:BB:CC:DD:EE:FF"` ends as `**:**:**:**:EE:FF` instead of the
        // generic `…****E:FF`.
        value.isHardwareAddress() -> value
        // The key must match as a whole, case-insensitively. `carHuid` matches, but `huidList`
        // takes the generic cut.
        regionIsOneOf(keyStart, keyEnd, HEAD_UNIT_KEYS) -> value.headUnitCut(keepTail)
        else -> value.genericCut(keepTail)
    }

/** True when `this[start..<end]` names an identifier-shaped key. */
private fun String.isIdentifierKey(
    start: Int,
    end: Int,
): Boolean {
    if (end - start <= 0) return false
    // Keys holding an identifier fragment anywhere.
    if (IDENTIFIER_FRAGMENTS.any { fragment -> regionContainsIgnoreCase(start, end, fragment) }) return true
    // `sn`, `…_sn`, and `…SN`/`…Sn` after a lower-case letter or a digit.
    if (regionEqualsIgnoreCase(start, end, "sn")) return true
    // Matches keys like `device_sn` or `device_SN`.
    if (end - start >= 3 && regionEqualsIgnoreCase(end - 3, end, "_sn")) return true
    // Matches `deviceSN`, `hwSn` and `x1SN`. `ISN` fails here because a capital precedes it, but
    // the all-capitals rule below catches it.
    if (end - start >= 3 && this[end - 2] == 'S' && (this[end - 1] == 'N' || this[end - 1] == 'n') &&
        ((this[end - 3] in 'a'..'z') || this[end - 3].isDigit())
    ) {
        return true
    }
    // An all-capitals key ending in `SN`.
    if (end - start >= 2 && this[end - 2] == 'S' && this[end - 1] == 'N' &&
        (start until end).all { this[it] in 'A'..'Z' || this[it].isDigit() || this[it] == '_' }
    ) {
        return true
    }
    return regionIsOneOf(start, end, EXACT_IDENTIFIER_KEYS)
}

// endregion

// region Masking

/** Quoted JSON secret values become [SECRET_MASK], keys stay readable, `null`/`true`/`false` pass through. */
private fun String.maskQuotedSecrets(): String {
    // Scanning always reads the unmodified line, and every position handed to `rw` is an index
    // into that line.
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        if (this[index] != '"') {
            index += 1
            continue
        }
        val keyStart = index + 1
        val keyEnd = endOfWord(keyStart)
        // An escaped key such as `\"password\"` ends at the backslash, and its quote is one
        // character further on.
        val openQuote = if (keyEnd < length && this[keyEnd] == '\\') keyEnd + 1 else keyEnd
        if (openQuote >= length ||
            this[openQuote] != '"' ||
            !regionIsOneOf(keyStart, keyEnd, QUOTED_SECRET_KEYS)
        ) {
            // keyEnd is at least `index + 1`, so the loop advances even on `""`.
            index = keyEnd
            continue
        }
        val value = afterColon(openQuote + 1)
        if (value < 0 || value >= length) {
            index = keyEnd
            continue
        }
        if (this[value] == '"') {
            // With escapes honoured, `"pwd":"a\"b"` has all of `a\"b` masked.
            val valueEnd = endOfQuoted(value + 1, honourEscapes = MASK_ESCAPED_QUOTED_SECRETS)
            rw.replace(value + 1, valueEnd, SECRET_MASK)
            index = minOf(valueEnd + 1, length)
        } else if (this[value] == '\\' && value + 1 < length && this[value + 1] == '"') {
            val closeQuote = endOfEscapedQuoted(value + 2)
            rw.replace(value + 2, closeQuote, SECRET_MASK)
            index = closeQuote
        } else if (MASK_UNQUOTED_JSON_SECRETS) {
            var end = value
            // An unquoted value stops at whitespace, `,`, `}`, `]`, a quote or a backslash. For
            // example, `"psk":12345,` becomes `"psk":«redacted»,`.
            while (end < length && !this[end].isSpace() && this[end] !in ",}]\"\\") end += 1
            // `null`, `true` and `false` in any case stay readable, and an empty value is left
            // untouched.
            if (end > value && !regionIsOneOf(value, end, READABLE_JSON_LITERALS)) {
                rw.replace(value, end, SECRET_MASK)
            }
            index = end
        } else {
            index = keyEnd
        }
    }
    return rw.result()
}

private fun String.isKeyValueSecretKey(
    start: Int,
    end: Int,
): Boolean = regionEndsWithOneOf(start, end, KEY_VALUE_SECRET_SUFFIXES)

/**
 * k=v(&k=v) secrets, whose key ends in one of [KEY_VALUE_SECRET_SUFFIXES], become [SECRET_MASK].
 *
 * An unquoted value ends at `&`, a quote or whitespace, so `deeplinkpwd=x&fill=y` does not take the
 * following param with it.
 */
private fun String.maskKeyValueSecrets(): String {
    val rw = Rewriter(this)
    var keyStart = 0
    while (keyStart < length) {
        // Scanning jumps from word run to word run, so a key never starts in the middle of a word.
        if (!this[keyStart].isWordChar()) {
            keyStart += 1
            continue
        }
        val keyEnd = endOfWord(keyStart)
        // The `=` must follow the key directly; `pwd =x` is not matched.
        if (keyEnd >= length ||
            this[keyEnd] != '=' ||
            !isKeyValueSecretKey(keyStart, keyEnd)
        ) {
            keyStart = keyEnd
            continue
        }
        val value = keyEnd + 1
        if (value < length && this[value] == '"') {
            val valueEnd = endOfQuoted(value + 1, honourEscapes = MASK_ESCAPED_QUOTED_SECRETS)
            rw.replace(value + 1, valueEnd, SECRET_MASK)
            keyStart = minOf(valueEnd + 1, length)
        } else if (isEscapedQuoteAt(value)) {
            val closeQuote = endOfEscapedQuoted(value + 2)
            rw.replace(value + 2, closeQuote, SECRET_MASK)
            keyStart = closeQuote
        } else {
            var end = value
            while (end < length && this[end] != '&' && this[end] != '"' && !this[end].isSpace()) end += 1
            // An empty value still receives the mask: `pwd=&x=1` becomes `pwd=«redacted»&x=1`.
            rw.replace(value, end, SECRET_MASK)
            keyStart = end
        }
    }
    return rw.result()
}
// endregion

// region Identifiers

/** Quoted JSON values under an identifier-shaped `"key":` are cut. */
private fun String.cutQuotedIdentifiers(): String {
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        if (this[index] != '"') {
            index += 1
            continue
        }
        val keyStart = index + 1
        val keyEnd = endOfWord(keyStart)
        // Plain JSON keys only. A `\"key\"` is left for cutEscapedQuotedIdentifiers.
        if (keyEnd >= length || this[keyEnd] != '"' || !isIdentifierKey(keyStart, keyEnd)) {
            index = keyEnd
            continue
        }
        val afterColon = afterColon(keyEnd + 1)
        // Only quoted values are handled here; unquoted digits are left for cutNumericIdentifiers.
        if (afterColon < 0 || afterColon >= length || this[afterColon] != '"') {
            index = keyEnd
            continue
        }
        val valueStart = afterColon + 1
        val valueEnd = endOfQuoted(valueStart, honourEscapes = MASK_ESCAPED_QUOTED_SECRETS)
        // For example, `"serial":"ABC123456789"` becomes `"serial":"…****6789"`.
        rw.replace(valueStart, valueEnd, cutForKey(keyStart, keyEnd, substring(valueStart, valueEnd)))
        index = minOf(valueEnd + 1, length)
    }
    return rw.result()
}

/** True when a `\"` starts at [from]. */
private fun String.isEscapedQuoteAt(from: Int): Boolean = from + 1 < length && this[from] == '\\' && this[from + 1] == '"'

/** Escaped JSON (`\"key\":\"value\"`) values under an identifier-shaped key are cut. */
private fun String.cutEscapedQuotedIdentifiers(): String {
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        if (!isEscapedQuoteAt(index)) {
            index += 1
            continue
        }
        val keyStart = index + 2
        val keyEnd = endOfWord(keyStart)
        // isEscapedQuoteAt is false at or past the end of the line, so keyEnd needs no separate
        // range check.
        if (!isEscapedQuoteAt(keyEnd) || !isIdentifierKey(keyStart, keyEnd)) {
            index = keyEnd
            continue
        }
        val afterColon = afterColon(keyEnd + 2)
        if (afterColon < 0 || !isEscapedQuoteAt(afterColon)) {
            index = keyEnd
            continue
        }
        val valueStart = afterColon + 2
        // The value ends at the next quote or backslash.
        val valueEnd = { var end = valueStart; while (end < length && this[end] != '"' && this[end] != '\\') end += 1; end }()
        rw.replace(valueStart, valueEnd, cutForKey(keyStart, keyEnd, substring(valueStart, valueEnd)))
        index = valueEnd
    }
    return rw.result()
}

/** Unquoted numeric values of five or more digits under an identifier-shaped key are cut. */
private fun String.cutNumericIdentifiers(): String {
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        if (this[index] != '"') {
            index += 1
            continue
        }
        val keyStart = index + 1
        val keyEnd = endOfWord(keyStart)
        // Accepts both `"imei":` and `\"imei\":`.
        val openQuote = if (keyEnd < length && this[keyEnd] == '\\') keyEnd + 1 else keyEnd
        if (openQuote >= length ||
            this[openQuote] != '"' ||
            !isIdentifierKey(keyStart, keyEnd)
        ) {
            index = keyEnd
            continue
        }
        val value = afterColon(openQuote + 1)
        if (value < 0) {
            index = keyEnd
            continue
        }
        var end = value
        // A quoted value starts with a quote, so it yields no digits and is skipped.
        while (end < length && this[end].isDigit()) end += 1
        // For example, `"sn":1234` stays as it is.
        if (end - value < 5) {
            index = keyEnd
            continue
        }
        // Always the generic cut, even under a head-unit key. For example, `351234567890123`
        // becomes `…****0123`.
        rw.replace(value, end, substring(value, end).genericCut())
        index = end
    }
    return rw.result()
}

/** A character of a bare `key=value` value: a word character or `-`. */
private fun Char.isBareValueChar(): Boolean = isWordChar() || this == '-'

/** The index just past a bare value; a dot inside it, followed by a value character, belongs to it. */
private fun String.endOfBareValue(from: Int): Int {
    var end = from
    while (end < length) {
        // A dot belongs to the value only between value characters, so `sn=AB.12.CD.` takes
        // `AB.12.CD` and leaves the final dot.
        val glues = this[end] == '.' && end > from && end + 1 < length && this[end + 1].isBareValueChar()
        if (!this[end].isBareValueChar() && !glues) break
        end += 1
    }
    return end
}

/**
 * Bare `key=value` values of six or more characters under one of [BARE_IDENTIFIER_KEYS] are cut;
 * the tail is dropped when the value is followed by `=`.
 */
private fun String.cutBareIdentifiers(): String {
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        if (!this[index].isWordChar()) {
            index += 1
            continue
        }
        val keyStart = index
        val keyEnd = endOfWord(keyStart)
        if (keyEnd >= length ||
            this[keyEnd] != '=' ||
            !regionIsOneOf(keyStart, keyEnd, BARE_IDENTIFIER_KEYS)
        ) {
            index = keyEnd
            continue
        }
        val value = keyEnd + 1
        val end = endOfBareValue(value)
        if (end - value >= 6) {
            // A value directly followed by `=` loses its tail: `huid=ABCDEFGHIJKL=` becomes
            // `huid=ABCD…****=`.
            rw.replace(value, end, cutForKey(keyStart, keyEnd, substring(value, end), keepTail = end >= length || this[end] != '='))
        }
        index = maxOf(end, value)
    }
    return rw.result()
}

/** Quoted `"id"` values are cut on lines tagged [SERIAL_CHECK_TAG] or [BIKE_TAG]. */
private fun String.cutIdFields(): String {
    // Lines carrying neither tag are returned without scanning.
    if (!contains(SERIAL_CHECK_TAG) && !contains(BIKE_TAG)) return this
    val rw = Rewriter(this)
    var index = 0
    while (index < length) {
        // The next character must close the key, so `"idx"` is not matched.
        if (!startsWith("\"id", index)) {
            index += 1
            continue
        }
        var after = index + 3
        if (after < length && this[after] == '\\') after += 1
        if (after >= length || this[after] != '"') {
            index += 1
            continue
        }
        var afterColon = afterColon(after + 1)
        if (afterColon < 0) {
            index += 1
            continue
        }
        // Accepts an escaped value quote as well as a plain one.
        if (afterColon < length && this[afterColon] == '\\') afterColon += 1
        if (afterColon >= length || this[afterColon] != '"') {
            index += 1
            continue
        }
        val valueStart = afterColon + 1
        var valueEnd = valueStart
        // The value stops at a quote or a backslash, so an escaped value keeps its closing `\"`.
        while (valueEnd < length && this[valueEnd] != '"' && this[valueEnd] != '\\') valueEnd += 1
        rw.replace(
            valueStart,
            valueEnd,
            substring(valueStart, valueEnd).genericCut(),
        )
        index = valueEnd
    }
    return rw.result()
}

// region bike lines
/**
 * On a `[BIKE]` line the token before ` huName=` and the first `id=` value after each tag are cut;
 * everything else passes through.
 */
private fun String.cutBikeLines(): String {
    if (!contains(BIKE_TAG)) return this
    return cutBikeToken().cutFirstBikeIdValue()
}

/** The token that directly follows `[BIKE] ` and precedes ` huName=` is cut. */
private fun String.cutBikeToken(): String {
    val rw = Rewriter(this)
    var cursor = 0
    while (true) {
        val tag = indexOf(BIKE_TAG, startIndex = cursor).takeUnless { it < 0 } ?: break
        cursor = tag + BIKE_TAG.length
        // The token starts after a single space behind the tag.
        if (cursor + 1 > length || this[cursor] != ' ') continue
        val tokenStart = cursor + 1
        // The token runs to the next whitespace.
        val tokenEnd = endOfNonSpace(tokenStart)
        // A token of five or more characters directly followed by ` huName=`.
        if (tokenEnd - tokenStart < 5 || !startsWith(HU_NAME_FIELD, tokenEnd)) continue
        // For example, `[BIKE] ABCDEFGHIJ huName=x` becomes `[BIKE] …****HIJ huName=x`.
        rw.replace(
            tokenStart,
            tokenEnd,
            substring(
                tokenStart,
                tokenEnd,
            ).genericCut(),
        )
        cursor = tokenEnd
    }
    return rw.result()
}

/** Cuts the first standalone `id=` value of five or more characters after each `[BIKE]` tag. */
private fun String.cutFirstBikeIdValue(): String {
    val rw = Rewriter(this)
    var cursor = 0
    outer@ while (true) {
        val tag = indexOf(BIKE_TAG, startIndex = cursor).takeUnless { it < 0 } ?: break
        cursor = tag + BIKE_TAG.length
        while (cursor < length) {
            // This search runs to the end of the line and may pass later tags.
            val idField = indexOf("id=", startIndex = cursor).takeUnless { it < 0 } ?: break
            // `id=` inside ANOTHER word is a false hit.
            cursor = idField + 1
            // `huid=` and `uuid=` are skipped because a letter precedes the `id=`.
            if (idField > 0 && this[idField - 1].isWordChar()) continue
            val valueStart = idField + 3
            // The value runs to whitespace, so trailing punctuation counts toward its length.
            val valueEnd = endOfNonSpace(valueStart)
            // Values shorter than five characters are left alone.
            if (valueEnd - valueStart < 5) continue
            rw.replace(
                valueStart,
                valueEnd,
                substring(
                    valueStart,
                    valueEnd,
                ).genericCut(),
            )
            cursor = valueEnd
            // Only one value is cut per tag; the search resumes for the next tag after this value.
            continue@outer
        }
        // No `id=` remains after the cursor, so no later tag can have one either.
        break
    }
    return rw.result()
}
// endregion

// endregion

// region Addresses

private fun Char.isAddressSeparator(): Boolean = this == ':' || this == '-' || this == '.'

/**
 * True when the character at [neighbour] does not extend an address: the line ends there, or it is
 * neither a hex digit nor, for a `:`-separated address, another colon.
 */
private fun isAddressBoundary(
    value: String,
    neighbour: Int,
    separator: Char,
): Boolean =
    when {
        // Outside the line is always a boundary.
        neighbour !in value.indices -> true

        // A hex digit, or a colon next to a `:`-separated address, extends it.
        else -> !value[neighbour].isHexDigit() && !(separator == ':' && value[neighbour] == ':')
    }

/** True when [at] is the last pair of an address already masked here (`**:**:**:**:XX:` precedes it), which must not be masked again. */
private fun String.isLastPairOfMaskedAddress(at: Int): Boolean =
    at >= 5 &&
        this[at - 1] == ':' &&
        this[at - 2].isHexDigit() &&
        this[at - 3].isHexDigit() &&
        this[at - 4] == ':' &&
        this[at - 5] == '*'

/**
 * The first four octets of a MAC address are masked, the last two kept: `**:**:**:**:XX:YY`,
 * always colon-separated.
 */
private fun String.maskHardwareAddresses(): String {
    if (length < HARDWARE_ADDRESS_LENGTH) return this
    val rw = Rewriter(this)
    var start = 0
    while (start + HARDWARE_ADDRESS_LENGTH <= length) {
        val end = start + HARDWARE_ADDRESS_LENGTH
        // A cheap check on the first character before the full shape test.
        if (this[start].isHexDigit() && isAddressAt(start)) {
            val separator = this[start + OCTET_SIZE]
            // A hex digit on either side, or a colon beside a colon-separated address, means a
            // longer run, which is left as is.
            if (isAddressBoundary(this, start - 1, separator) &&
                isAddressBoundary(this, end, separator) &&
                !isLastPairOfMaskedAddress(start)
            ) {
                // The output is always colon-separated: `AA-BB-CC-DD-EE-FF` becomes
                // `**:**:**:**:EE:FF`.
                rw.replace(
                    start,
                    end,
                    ADDRESS_MASK_PREFIX +
                        substring(start + 12, start + 14) +
                        ":" +
                        substring(start + 15, end),
                )
                // Resumes past the replaced span, so matches never overlap.
                start = end
                continue
            }
        }
        start += 1
    }
    return rw.result()
}

// endregion

// region Character classes

private fun Char.isMarkerChar(): Boolean = this == ELLIPSIS || this == '*'

/**
 * Only `A`–`Z` are folded, so a non-ASCII letter never matches a listed word.
 */
private fun Char.asciiLower(): Char = if (this in 'A'..'Z') lowercaseChar() else this

private fun Char.isDigit(): Boolean = this in '0'..'9'

private fun Char.isHexDigit(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'

private fun Char.isWordChar(): Boolean = this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9' || this == '_'

/**
 * Covers space, tab, line feed, vertical tab, form feed and carriage return.
 */
private fun Char.isSpace(): Boolean = this == ' ' || this in '\t'..'\r'
// endregion

private const val SECRET_MASK = "«redacted»"

private const val BIKE_TAG = "[BIKE]"

private const val BARE_IDENTIFIERS_SPAN_DOTS = true

private const val ELLIPSIS = '…'

/**
 * Twelve characters plus `XX:YY` give 17, the length looksMasked checks.
 */
private const val ADDRESS_MASK_PREFIX = "**:**:**:**:"

private const val HU_NAME_FIELD = " huName="

private const val LOWERCASE_RUN_TOGETHER_SERIAL_KEYS = false

// Cut widths.
private const val MIN_TAIL = 4

private const val MIN_KEEP = 4

/**
 * Four stars, inside the 4..8 range looksCut accepts.
 */
private const val CUT_MARKER = "$ELLIPSIS****"

// MAC address shape.
private const val OCTET_SIZE = 2

private const val OCTET_COUNT = 6

/**
 * 6 × 2 + 5 = 17.
 */
private const val HARDWARE_ADDRESS_LENGTH = OCTET_COUNT * OCTET_SIZE + (OCTET_COUNT - 1)

// Secret values.
private const val MASK_ESCAPED_QUOTED_SECRETS = true

private const val SECRET_VALUES_HONOUR_ESCAPES = true

private const val UNTERMINATED_VALUES_RUN_TO_END = true

private const val MASK_HYPHEN_AND_DOT_ADDRESSES = true

private const val SERIAL_CHECK_TAG = "CHECK_SN"

private const val KEY_VALUE_SECRETS_MATCH_KEY_SUFFIX = true

private const val MASK_QUOTED_KEY_VALUE_SECRETS = true

private const val MASK_UNQUOTED_JSON_SECRETS = true

/** Keys whose quoted JSON values are secrets. */
private val QUOTED_SECRET_KEYS = arrayOf("password", "pwd", "passphrase", "psk", "btpin")

/** `k=v(&k=v)` key-value secret keys. */
private val KEY_VALUE_SECRET_KEYS = arrayOf("pwd", "password", "psk", "passphrase")

/** Key suffixes that mark a `key=value` secret. */
private val KEY_VALUE_SECRET_SUFFIXES = arrayOf("pwd", "password", "psk", "passphrase", "btpin")

// Word/JSON value rules.
private val IDENTIFIER_FRAGMENTS = arrayOf("huid", "uuid", "serial", "imei")

/** Whole key names that hold no fragment of [IDENTIFIER_FRAGMENTS] yet are identifiers. */
private val EXACT_IDENTIFIER_KEYS = arrayOf("pubkey", "btmac", "bt_mac", "wifimac", "wifi_mac", "mac", "macaddress", "btaddress", "bt_address", "deviceid", "device_id", "vin")

/**
 * Matched as whole word runs and case-insensitively, so `carHuid=` and `SN=` both match.
 */
private val BARE_IDENTIFIER_KEYS = arrayOf("carhuid", "huid", "sn", "serial", "uuid", "phoneuuid", "btmac", "deviceid", "imei", "vin")

// Keys whose values keep their first [MIN_KEEP] characters (see [headUnitCut]).
private val HEAD_UNIT_KEYS = arrayOf("huid", "carhuid")

/**
 * Compared case-insensitively, so `NULL` also passes through.
 */
private val READABLE_JSON_LITERALS = arrayOf("null", "true", "false")
