package com.albeto.apphost.wifi

/** Inputs for the ranging heuristic. */
data class RangeInput(
    val wantedName: String?,
    val wifiEnabled: Boolean,
    val fineLocationGranted: Boolean,
    val connectedRawName: String?,
    val scanResults: List<ScanEntry>?,
)
