package com.albeto.bikelink.model

/**
 * Dash info fields that signals can match against.
 */
enum class DashField {
    /**
     * Each signal names one field; identify treats a field missing from the observed info as
     * abstaining.
     */
    HU_NAME, HUID, CHANNEL,
    SDK_VERSION, PACKAGE_NAME, VERSION_NAME, FLAVOR,
    SOCK_SERVER_AUTH, LANDSCAPE_ADAPTIVE, SCREEN_TOUCH,
}
