package com.albeto.bikelink.control

/** What the phone tells the dash about itself in [ControlType.PHONE_INFO]. */
data class PhoneProfile(
    val vendor: String,
    val model: String,
    val os: String,
    val uniqueId: String,
)
