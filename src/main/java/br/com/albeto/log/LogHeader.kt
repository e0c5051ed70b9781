package br.com.albeto.log

/**
 * Builds the init block of the dash log: one `chave: valor` line per property,
 * sandwiched between the fences. Blank or missing values are written as `?`.
 */
class LogHeader {
    private val body = StringBuilder()

    fun add(
        key: String,
        value: String?,
    ): LogHeader {
        // Newlines become spaces so a value cannot break the one-line-per-key layout. Null, empty
        // and all-whitespace values all become "?".
        val clean = value?.replace('\n', ' ')?.trim().takeUnless { it.isNullOrEmpty() } ?: "?"
        body.append(key).append(": ").append(clean).append('\n')
        return this
    }

    fun text(): String = "=== SK Rider log ===\n$body=== log ===\n"
}
