package com.albeto.aareceiver

/**
 * Identity and capability fields of the head unit.
 */
data class HeadUnitIdentity(
    val vehicleMake: String = "SK Rider",
    val vehicleModel: String = "MotoPlay",
    val vehicleYear: String = "2024",
    val vehicleId: String = "albeto",
    val headUnitMake: String = "CFMoto",
    val headUnitModel: String = "CFDL16-6GUV",
    val softwareBuild: String = "1",
    val softwareVersion: String = "0.1.0",
    val displayName: String = "SK Rider",
    val driverPosition: Int = 0,
    val canPlayNativeMediaDuringVoiceRecognition: Boolean = false,
    /** Hide the head unit's projected clock. */
    val hideProjectedClock: Boolean = false,
)
