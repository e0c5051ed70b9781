package com.albeto.apphost.handlebar

/** Capture style. */
enum class CaptureStyle {
    /**
     * CALM reads the calm* timings; FOCUS re-requests focus following FocusRules cadences.
     */
    CALM,
    FOCUS,
}
