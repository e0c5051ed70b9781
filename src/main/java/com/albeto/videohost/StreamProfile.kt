package com.albeto.videohost

/**
 * Named encoder profile presets.
 */
enum class StreamProfile {
    BASELINE_3_1,
    ENCODER_DEFAULT,
    ;

    /**
     * Name matching is exact and case-sensitive, so "baseline_3_1" yields ENCODER_DEFAULT.
     */
    companion object {
        // Unknown or missing names fall back to ENCODER_DEFAULT.
        fun fromName(name: String?): StreamProfile = entries.find { it.name == name } ?: ENCODER_DEFAULT
    }
}
