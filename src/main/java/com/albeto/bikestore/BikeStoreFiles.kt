package com.albeto.bikestore

/**
 * Names of the persistent store files, shared so callers don't re-spell the
 * strings.
 */
object BikeStoreFiles {
    /** The per-bike file: dash memory and picture preferences. */
    const val BIKE: String = "albeto_bike"

    /** The screen margins file. */
    const val SCREEN_MARGINS: String = "albeto_screen_margins"
}
