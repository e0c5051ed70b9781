/*
 * Checks the address search's pure helpers with literal inputs: merging geocoder and Photon
 * suggestions, building the Photon request with its optional position bias, and turning a Photon
 * answer into AddressSuggestion values.
 */
package br.com.albeto.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the address search rests on: Photon's request and answer, and merging the two sources. */
class SearchRulesTest {

    /**
     * Fixes the longitude at -46.6, so only the latitude tells places apart in the merge checks.
     */
    private fun s(title: String, lat: Double, kind: PlaceKind, detail: String = "") =
        AddressSuggestion(title, detail, lat, -46.6, kind)

    @Test
    fun mergeDropsSamePlaceAndOrdersByIntent() {
        val geocoder = listOf(s("Rua Augusta", -23.5535, PlaceKind.ADDRESS, "geocoder"))
        // The first entry differs from the geocoder one only by spacing, case and 0.0005° of
        // latitude, so merge treats it as the same place and keeps the geocoder copy; the second
        // is 0.0065° away and survives.
        val photon = listOf(
            s(" rua  AUGUSTA", -23.5540, PlaceKind.ADDRESS, "photon"), // same place: within 0.0015°
            s("Rua Augusta", -23.5600, PlaceKind.ADDRESS, "farther"),
            s("Padaria Augusta", -23.5536, PlaceKind.PLACE),
        )
        val byName = SearchMerge.merge("augusta", geocoder, photon, 10)
        // For the bare "augusta" the PLACE comes first, then the addresses in source order,
        // geocoder before Photon; with "Rua Augusta" the addresses lead and the place goes last.
        assertEquals(listOf("", "geocoder", "farther"), byName.map { it.detail })
        assertEquals(listOf("geocoder", "farther", ""), SearchMerge.merge("Rua Augusta", geocoder, photon, 10).map { it.detail })
        // A limit of 1 keeps only the leading address, and a negative limit gives an empty list
        // rather than an error.
        assertEquals(listOf("geocoder"), SearchMerge.merge("augusta 100", geocoder, photon, 1).map { it.detail })
        assertEquals(emptyList<AddressSuggestion>(), SearchMerge.merge("augusta", geocoder, photon, -1))
    }

    @Test
    fun requestSendsTheBiasOnlyAsAPairOnTheGrid() {
        val url = PhotonResult.url("  café  & pão ", 50, -23.5614, -46.6559)
        // The query is trimmed and form-encoded with its inner double space kept as "++". The
        // limit 50 is capped to 20. The bias is snapped to a 0.05° grid, so -23.5614 becomes
        // -23.55.
        assertTrue(url, url.endsWith("/api/?q=caf%C3%A9++%26+p%C3%A3o&limit=20&lat=-23.55&lon=-46.65"))
        // A limit of 0 is raised to 1, and a missing longitude or a latitude beyond 90 drops the
        // bias entirely.
        assertTrue(PhotonResult.url("x", 0, -23.5, null).endsWith("?q=x&limit=1"))
        assertTrue(PhotonResult.url("x", 5, 91.0, 0.0).endsWith("?q=x&limit=5"))
    }

    @Test
    fun answerBecomesSuggestions() {
        val json = """{"features":[
            {"geometry":{"coordinates":[-46.6559,-23.5614]},"properties":{"name":"MASP","street":"Avenida Paulista",
             "housenumber":1578.0,"locality":"Bela Vista","county":"São Paulo","osm_key":"tourism"}},
            {"geometry":{"coordinates":[-46.653,-23.5535]},"properties":{"name":"Rua Augusta","street":"Rua Augusta",
             "district":"Consolação","city":"São Paulo","osm_key":"highway"}},
            {"geometry":{"coordinates":[-46.65]},"properties":{"name":"sem latitude"}},
            {"geometry":{"coordinates":[-46.65,-23.55]},"properties":{"district":"Centro","city":"Santos"}}]}"""
        // Coordinates arrive as [lon, lat]. A feature with a single coordinate is dropped, and a
        // missing name falls back to the district. A street equal to the title is left out of the
        // detail.
        assertEquals(listOf(
            AddressSuggestion("MASP", "Avenida Paulista, 1578, Bela Vista, São Paulo", -23.5614, -46.6559, PlaceKind.PLACE),
            AddressSuggestion("Rua Augusta", "Consolação, São Paulo", -23.5535, -46.653, PlaceKind.ADDRESS),
            AddressSuggestion("Centro", "Santos", -23.55, -46.65, PlaceKind.ADDRESS),
        ), PhotonResult.suggestions(json))
        assertEquals(emptyList<PhotonPlace>(), PhotonResult.parse("""{"features":[1,]}"""))
    }
}
