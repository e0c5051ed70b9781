/*
 * Every field defaults to null, so callers may set any subset.
 */
package br.com.albeto.projection.dash

data class SessionFields(
    val carHuid: String? = null,
    val sn: String? = null,
    val huName: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val ssid: String? = null,
)
