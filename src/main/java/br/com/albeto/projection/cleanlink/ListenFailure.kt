package br.com.albeto.projection.cleanlink

/**
 * Why some configured port could not bind.
 *
 * @param port The port that refused to bind.
 * @param portInUse True when the port is already taken.
 * @param detail The socket error text.
 */
data class ListenFailure(
    val port: Int,
    val portInUse: Boolean,
    val detail: String,
)
