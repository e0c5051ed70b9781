package com.albeto.dashprofiles

/** Minimal catalogue row — id, brand, protocol, trust, presentation. */
data class CatalogueEntry(
    val id: String,
    val brand: String,
    val protocol: String,
    val trustLevel: TrustLevel,
    val presentation: Presentation,
)
