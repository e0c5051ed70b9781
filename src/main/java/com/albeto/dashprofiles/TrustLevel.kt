/*
 * Declares three trust levels, with ordinals VERIFIED 0, COMMUNITY 1 and EXPERIMENTAL 2.
 */
package com.albeto.dashprofiles

enum class TrustLevel { VERIFIED, COMMUNITY, EXPERIMENTAL }
