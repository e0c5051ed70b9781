package br.com.albeto.navigation

/**
 * One search choice, whichever source found it (the phone's Geocoder or Photon): a title, the
 * rest of the address as [detail], the point to drive to and whether it is a named place or a
 * street. One shape for both sources, so [SearchMerge] can compare and order them.
 */
data class AddressSuggestion(
    val title: String,
    val detail: String,
    val lat: Double,
    val lon: Double,
    val kind: PlaceKind,
)
