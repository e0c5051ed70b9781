/*
 * STAND-IN for the Photon geocoding service (https://photon.komoot.io/api/), which a test or a
 * console run cannot reach. A small HTTP server on loopback answering `GET /api/?q=…&limit=…
 * [&lat=…&lon=…]` with a GeoJSON FeatureCollection, searched in a small data file of real
 * OpenStreetMap places (places.tsv beside this file): every word of q must appear in the place's
 * text (case and accents ignored), matches are ranked by distance to the lat/lon bias when both
 * are given, then cut to the limit. Point the app at it with `PhotonResult.baseUrl`
 * (or -Dalbeto.photon.url=http://127.0.0.1:2322/api/).
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.photon.PhotonServer
 *        [-Dexec.args="<places.tsv> <port>"]
 */
package stubs.photon

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import kotlin.math.cos
import kotlin.math.hypot

class PhotonServer(places: File, port: Int = 0) {

    private class Place(val fields: Map<String, String>, val lat: Double, val lon: Double) {
        /** What a query is matched against: the name and the address, not the OSM class. */
        val words: String = fold(KEYS.take(6).joinToString(" ") { fields[it].orEmpty() })
    }

    private val places: List<Place> = places.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val f = line.split('\t')
            Place(KEYS.zip(f).toMap(), f[9].toDouble(), f[10].toDouble())
        }

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }

    /** The base URL to give `PhotonResult.baseUrl`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path.trimEnd('/') != "/api") return reply(ex, 404, """{"message":"not found"}""")
        val query = params(ex.requestURI.rawQuery)
        val q = query["q"]?.trim().orEmpty()
        if (q.isEmpty()) return reply(ex, 400, """{"message":"missing search term 'q'"}""")
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 15
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val words = fold(q).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        var found = places.filter { p -> words.all { p.words.contains(it) } }
        if (lat != null && lon != null) found = found.sortedBy { distance(it, lat, lon) }
        reply(ex, 200, collection(found.take(limit)))
    }

    private fun collection(found: List<Place>): String = found.joinToString(
        ",", """{"type":"FeatureCollection","features":[""", "]}",
    ) { p ->
        val props = p.fields.filterKeys { it in PROPERTIES }.filterValues { it.isNotEmpty() } +
            mapOf("country" to "Brasil", "countrycode" to "BR")
        """{"type":"Feature","geometry":{"type":"Point","coordinates":[${p.lon},${p.lat}]},""" +
            """"properties":{${props.entries.joinToString(",") { (k, v) -> "${quote(k)}:${quote(v)}" }}}}"""
    }

    companion object {
        private val KEYS = listOf(
            "name", "street", "housenumber", "district", "city", "state", "osm_key", "osm_value", "type",
        )
        private val PROPERTIES = KEYS.toSet()

        /** Lower case without accents, so "sao paulo" finds "São Paulo". */
        fun fold(s: String): String =
            Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

        /** Equirectangular distance in degrees: enough to order places by nearness. */
        private fun distance(p: Place, lat: Double, lon: Double): Double =
            hypot(p.lat - lat, (p.lon - lon) * cos(Math.toRadians(lat)))

        fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&')
            .filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        fun quote(s: String): String =
            "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        fun reply(ex: HttpExchange, code: Int, body: String) {
            val bytes = body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val file = File(args.getOrElse(0) { "stubs/console/stubs/photon/places.tsv" })
            val server = PhotonServer(file, args.getOrNull(1)?.toInt() ?: 2322)
            println("Photon stand-in: ${server.url}")
        }
    }
}
