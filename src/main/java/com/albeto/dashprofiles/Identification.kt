package com.albeto.dashprofiles

/**
 * What a dash report identifies as: the family, if any, and the step that decided.
 */
data class Identification(
    val family: DashFamily?,
    /** The deciding step. */
    val step: DecidingStep,
) {
    /** Whether a family was found. */
    val isRecognised: Boolean get() = family != null
}
