package com.albeto.bikelink.video

/** Inspected view of one access unit. */
data class AccessUnitInfo(
    val nalUnits: List<NalUnit>,
    val hasSps: Boolean,
    val hasPps: Boolean,
    val hasIdr: Boolean,
    val hasSlice: Boolean,
    val parameterSetsBeforeIdr: Boolean,
    val isReference: Boolean,
)
