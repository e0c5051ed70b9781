package br.com.albeto.projection.cleanaa

/**
 * How the head unit introduces itself to Android Auto. The receiver
 * fills the wire format; the app decides WHO this is.
 */
data class AaIdentity(
    val make: String,
    val model: String,
    val year: String,
    val vehicleId: String,
    val headUnitMake: String,
    val headUnitModel: String,
    /** The name the phone shows for this unit. */
    val displayName: String,
    val headUnitSoftwareBuild: String = "1",
    val headUnitSoftwareVersion: String = "0.1.0",
) {
    /**
     * The default identity. Build and version keep their defaults, "1" and "0.1.0".
     */
    companion object {
        val SK_RIDER = AaIdentity(
            make = "SK Rider",
            model = "MotoPlay",
            year = "2024",
            vehicleId = "albeto",
            headUnitMake = "CFMoto",
            headUnitModel = "CFDL16-6GUV",
            displayName = "SK Rider",
        )
    }
}
