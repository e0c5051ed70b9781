package com.albeto.bikelink.qr

/**
 * The parsed form of a bike pairing QR code.
 *
 *  - [Reversed]      discovery payload -> gives MAC / model id / action bits.
 *  - [NotPairing]    a code that warrants no pairing attempt.
 *  - [AccessPoint]   an access-point QR: join the SSID with the passphrase.
 */
sealed class PairingCode {

    /**
     * A discovery payload carrying no Wi-Fi credentials: only the bike's [mac], its [modelId]
     * and the [action] bits.
     */
    data class Reversed(val mac: String? = null, val modelId: String? = null, val action: Int = 0) : PairingCode()

    /** No pairing attempt is warranted. */
    data class NotPairing(val reason: NotPairingReason) : PairingCode()

    /** Join [ssid] with [passphrase]. [dialect] picks the QR dialect the code was parsed from;
     *  [action] carries the optional advertised connection-mode bits (0 when the QR omits them).
     *
     *  [auth]/[mac]/[name]/[modelId]/[serial]/[channel] are optional extra fields, null when the
     *  code doesn't carry them.
     */
    data class AccessPoint(
        val ssid: String,
        val passphrase: String,
        val dialect: QrDialect,
        val auth: String? = null,
        val mac: String? = null,
        val name: String? = null,
        val modelId: String? = null,
        val serial: String? = null,
        /** The Wi-Fi channel, null when the code doesn't carry it. */
        val channel: String? = null,
        val action: Int = 0,
    ) : PairingCode() {
        /**
         * Rebuilt from action on every read, so it always agrees with action. An action of 0, the
         * default when the QR omits the bits, makes every mode false. For example, 0x41 sets
         * accessPoint and bluetooth and leaves the others false.
         */
        val modes: ConnectionModes get() = ConnectionModes(action)
    }
}
