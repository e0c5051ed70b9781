/*
 * STAND-IN for the Open-Meteo forecast API (https://api.open-meteo.com/v1/forecast), which a test
 * or a console run cannot reach. A small HTTP server on loopback answering `GET /v1/forecast?
 * latitude=…&longitude=…&current=…&hourly=…&daily=…&forecast_hours=…&timezone=…` with the
 * `current`, `hourly` and `daily` blocks the app reads. The readings (temperature, WMO code, rain
 * per hour, today's max/min) come from a data file (readings.tsv beside this file), taken from the
 * nearest place within 100 km; the local times come from that place's time zone and the clock,
 * and `is_day` from the app's own sunrise/sunset rule ([Sun]). Point the app at it with
 * `Weather.baseUrl` (or -Dalbeto.openmeteo.url=http://127.0.0.1:8090/v1/forecast).
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.openmeteo.OpenMeteoServer
 *        [-Dexec.args="<readings.tsv> <port>"]
 */
package stubs.openmeteo

import br.com.albeto.night.Sun
import br.com.albeto.night.asTimeZoneSource
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import stubs.photon.PhotonServer.Companion.params
import stubs.photon.PhotonServer.Companion.reply
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.hypot

class OpenMeteoServer(
    readings: File,
    port: Int = 0,
    /** Wall clock in epoch ms; a test may fix it. */
    var clock: () -> Long = System::currentTimeMillis,
) {

    private class Reading(val f: List<String>) {
        val lat = f[1].toDouble()
        val lon = f[2].toDouble()
        val zone: TimeZone = TimeZone.getTimeZone(f[3])
        val hours = f[8].trim().split(Regex("\\s+")).map { it.substringBefore('/') to it.substringAfter('/') }
    }

    private val readings = readings.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { Reading(it.split('\t')) }

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }

    /** The base URL to give `Weather.baseUrl`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/forecast"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/v1/forecast") return reply(ex, 404, """{"error":true,"reason":"Not Found"}""")
        val q = params(ex.requestURI.rawQuery)
        val lat = q["latitude"]?.toDoubleOrNull()
        val lon = q["longitude"]?.toDoubleOrNull()
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) {
            return error(ex, "Latitude must be in range of -90 to 90° and longitude in -180 to 180°.")
        }
        // Open-Meteo forecasts any coordinates in range, but this stub answers 400 when no row of
        // the data file lies within 100 km; for example, a row 1° of latitude away counts as 111.2
        // km and is refused.
        val r = readings.minByOrNull { hypot(it.lat - lat, (it.lon - lon) * cos(Math.toRadians(lat))) }
            ?.takeIf { hypot(it.lat - lat, (it.lon - lon) * cos(Math.toRadians(lat))) * KM_PER_DEG <= 100.0 }
            ?: return error(ex, "No readings near $lat,$lon in this stand-in's data file.")
        val zone = q["timezone"].let { if (it == null || it == "auto") r.zone else TimeZone.getTimeZone(it) }
        val current = list(q["current"]); val hourly = list(q["hourly"]); val daily = list(q["daily"])
        (current - CURRENT.keys + (hourly - HOURLY) + (daily - DAILY)).firstOrNull()?.let {
            return error(ex, "Cannot initialize WeatherVariable from invalid String value $it")
        }
        val now = clock()
        val local = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneOffset.UTC)
            .plusSeconds(zone.getOffset(now) / 1000L)
        val isDay = if (Sun.isNight(now, lat, lon, zone.asTimeZoneSource())) "0" else "1"
        val values = mapOf(
            "time" to quote(local.withMinute(local.minute / 15 * 15).format(MINUTE)),
            "temperature_2m" to r.f[4], "weather_code" to r.f[5], "is_day" to isDay,
        )
        // Open-Meteo returns as many hours as forecast_hours asks for, but here the count is
        // capped by the hours listed in the reading's row.
        val hours = r.hours.take(q["forecast_hours"]?.toIntOrNull() ?: r.hours.size)
        val hourStart = local.withMinute(0)
        val hourlyValues = mapOf(
            "time" to hours.indices.map { quote(hourStart.plusHours(it.toLong()).format(MINUTE)) },
            "precipitation_probability" to hours.map { it.first },
            "precipitation" to hours.map { it.second },
        )
        // The daily arrays hold only today, while Open-Meteo gives seven days by default;
        // forecast_days is not read here.
        val dailyValues = mapOf(
            "time" to listOf(quote(local.toLocalDate().toString())),
            "temperature_2m_max" to listOf(r.f[6]), "temperature_2m_min" to listOf(r.f[7]),
        )
        val blocks = mutableListOf(
            "\"latitude\":$lat,\"longitude\":$lon,\"utc_offset_seconds\":${zone.getOffset(now) / 1000}",
            "\"timezone\":${quote(zone.id)}",
        )
        if (current.isNotEmpty()) {
            blocks += "\"current_units\":{${(listOf("time") + current).joinToString(",") { "${quote(it)}:${quote(CURRENT[it]!!)}" }}}"
            blocks += "\"current\":{${(listOf("time") + current).joinToString(",") { "${quote(it)}:${values[it]}" }}}"
        }
        // The real response also carries hourly_units and daily_units objects beside these blocks;
        // this stub writes units only for current.
        if (hourly.isNotEmpty()) blocks += "\"hourly\":" + arrays(listOf("time") + hourly, hourlyValues)
        if (daily.isNotEmpty()) blocks += "\"daily\":" + arrays(listOf("time") + daily, dailyValues)
        reply(ex, 200, blocks.joinToString(",", "{", "}"))
    }

    private fun arrays(names: List<String>, values: Map<String, List<String>>): String =
        names.joinToString(",", "{", "}") { "${quote(it)}:${values[it]!!.joinToString(",", "[", "]")}" }

    private fun list(v: String?): List<String> = v.orEmpty().split(',').filter { it.isNotEmpty() }

    private fun error(ex: HttpExchange, reason: String) =
        reply(ex, 400, "{\"error\":true,\"reason\":${quote(reason)}}")

    companion object {
        private const val KM_PER_DEG = 111.2
        private val MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        private val CURRENT = mapOf(
            "time" to "iso8601", "temperature_2m" to "°C", "weather_code" to "wmo code", "is_day" to "",
        )
        private val HOURLY = setOf("precipitation_probability", "precipitation")
        private val DAILY = setOf("temperature_2m_max", "temperature_2m_min")

        private fun quote(s: String) = stubs.photon.PhotonServer.quote(s)

        @JvmStatic
        fun main(args: Array<String>) {
            val file = File(args.getOrElse(0) { "stubs/console/stubs/openmeteo/readings.tsv" })
            val server = OpenMeteoServer(file, args.getOrNull(1)?.toInt() ?: 8090)
            println("Open-Meteo stand-in: ${server.url}")
        }
    }
}
