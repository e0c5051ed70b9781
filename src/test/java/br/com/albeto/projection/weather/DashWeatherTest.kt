package br.com.albeto.projection.weather

import android.Manifest
import android.net.ConnectivityManager
import android.os.Looper
import br.com.albeto.weather.RainState
import br.com.albeto.weather.Weather
import br.com.albeto.weather.WeatherCondition
import java.io.File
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
import org.robolectric.shadows.ShadowNetwork
import stubs.console.Phone
import stubs.net.PhoneConnectivityShadow
import stubs.net.ResolvingNetworkShadow
import stubs.openmeteo.OpenMeteoServer

/** The dash weather job: DashWeather fetches from the Open-Meteo stand-in once a network is up. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ResolvingNetworkShadow::class, PhoneConnectivityShadow::class])
class DashWeatherTest {

    @Test
    fun fetchGivesDisplayAndNon200IsIgnored() {
        // 2026-12-16 15:00 UTC is 12:00 in São Paulo: daytime, the readings start at 12h.
        val server = OpenMeteoServer(File("stubs/console/stubs/openmeteo/readings.tsv"), clock = { 1_797_433_200_000L })
        Weather.baseUrl = server.url
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val log = LinkedBlockingQueue<String>()
        try {
            Phone.location(app, 38.72, -9.14) // Lisbon: no readings there, the stand-in answers 400
            Phone.online(app) // the phone's mobile data, up before the session: its callback hears of it
            DashWeather.start(app) { log.add(it) }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("[WEATHER] refresh failed: IOException (127.0.0.1)", log.poll(10, TimeUnit.SECONDS))
            assertNull(DashWeather.current())

            Phone.location(app, -23.56, -46.65) // São Paulo; the failure streak makes a new network trigger a fetch
            // (once the failed run has counted it, so the network is offered until a fetch happens).
            val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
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
