package com.albeto.bikelink.qr

/** The text form a pairing QR was written in. */
enum class QrDialect {
    /** The standard Wi-Fi QR text: `WIFI:T:WPA;S:<ssid>;P:<passphrase>;;`. */
    WIFI,

    /** The dash's token: URL query parameters (`ssid=…&pwd=…&mac=…&model=…&action=…`). */
    TOKEN,
}
