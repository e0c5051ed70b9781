package com.albeto.bikelink.jvm

import java.util.UUID

/** A fresh random UUID string for the phone identity. */
fun newPhoneUuid(): String = UUID.randomUUID().toString()
