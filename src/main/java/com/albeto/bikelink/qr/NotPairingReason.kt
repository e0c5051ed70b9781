package com.albeto.bikelink.qr

/**
 * Why the code decoded to no pairing attempt at all.
 */
enum class NotPairingReason {
    /** Zero-length payload. */
    EMPTY,
    /** Vehicle-info QR (metadata only). */
    VEHICLE_INFO,
    /** App-download QR (no AP). */
    APP_DOWNLOAD,
    /** Known pairing code but missing usable credentials. */
    MISSING_CREDENTIALS,
    /** Didn't match anything we recognise. */
    UNRECOGNISED,
}
