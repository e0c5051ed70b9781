package br.com.albeto.projection.weather

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import br.com.albeto.weather.RainState
import br.com.albeto.weather.Weather
import br.com.albeto.weather.WeatherCondition
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import stubs.openmeteo.OpenMeteoServer

/** The dash weather job: DashWeather fetches from the Open-Meteo stand-in once a network is up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DashWeatherTest.JvmDnsNetwork::class])
class DashWeatherTest {

    /** Robolectric can't run Android's per-network DNS (a libcore call); the JVM's resolver plays it. */
    @Implements(Network::class)
    class JvmDnsNetwork : ShadowNetwork() {
        @Implementation
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
    }

    @Test
    fun fetchGivesDisplayAndNon200IsIgnored() {
        // 2026-12-16 15:00 UTC is 12:00 in São Paulo: daytime, the readings start at 12h.
        val server = OpenMeteoServer(File("stubs/console/stubs/openmeteo/readings.tsv"), clock = { 1_797_433_200_000L })
        Weather.baseUrl = server.url
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        fun at(lat: Double, lon: Double) = shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
        val log = LinkedBlockingQueue<String>()
        try {
            at(38.72, -9.14) // Lisbon: no readings there, the stand-in answers 400
            DashWeather.start(app) { log.add(it) }
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val callback = shadowOf(cm).networkCallbacks.single()
            callback.onAvailable(ShadowNetwork.newInstance(7))
            assertEquals("[WEATHER] refresh failed: IOException (127.0.0.1)", log.poll(10, TimeUnit.SECONDS))
            assertNull(DashWeather.current())

            at(-23.56, -46.65) // São Paulo; the failure streak makes a new network trigger a fetch
            // (once the failed run has counted it, so the network is offered until a fetch happens).
            var updated: String? = null
            for (i in 1..10) {
                callback.onAvailable(ShadowNetwork.newInstance(8))
                updated = log.poll(1, TimeUnit.SECONDS) ?: continue
                break
            }
            assertTrue(updated, updated!!.startsWith("[WEATHER] updated: 24° partly_cloudy"))
            val wx = DashWeather.current()!!
            assertEquals(WeatherCondition.PARTLY_CLOUDY, wx.condition)
            assertTrue(wx.isDay)
            assertEquals(RainState.RAIN_LATER, wx.outlook.state)
            assertEquals("Chove às 15h 40% de chance", wx.outlook.text)
            assertEquals(listOf("28°", "18°"), listOf(wx.high, wx.low))
        } finally {
            DashWeather.stop()
            server.stop()
        }
    }
}
