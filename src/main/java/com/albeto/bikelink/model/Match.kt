package com.albeto.bikelink.model

/** How a [Signal] tests a field value. */
enum class Match { EQUALS, NOT_EQUALS, STARTS_WITH, NOT_STARTS_WITH, CONTAINS }
