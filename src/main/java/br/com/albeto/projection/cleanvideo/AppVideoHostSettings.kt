package br.com.albeto.projection.cleanvideo

import br.com.albeto.projection.dash.ActiveDash
import br.com.albeto.projection.video.DashOverlay

import com.albeto.bikestore.BikeStore
import com.albeto.bikestore.Margins
import com.albeto.bikestore.ScreenFit
import com.albeto.dashprofiles.DashDescription

/**
 * App-backed settings for CleanVideoHost: reads the screen fit, frame pacing, quality and screen margins
 * from BikeStore, and the dash description and column geometry from the active ride.
 */
class AppVideoHostSettings(
    private val store: BikeStore,
    private val activeDash: () -> DashDescription = { ActiveDash.spec.description },
    private val columnReserves: () -> Boolean = { DashOverlay.reservesWidth }
) : VideoHostSettings {

    // Read on every call, so a dash change during the ride is seen.
    override fun dash(): DashDescription = activeDash()

    override fun fit(): ScreenFit = store.picture().screenFit()

    override fun frameCap(): Int = store.picture().framePacing().maxFramesPerSecond

    override fun qualityFactor(): Double = store.picture().videoQuality().bitRateFactor

    // The order is top, bottom, left, right. The active dash's default margins are what is passed
    // to read when nothing is stored.
    override fun screenMargins(): IntArray {
        val default = activeDash().defaultScreenMargins
        val m = store.margins().read(Margins(default.top, default.bottom, default.left, default.right)).margins
        return intArrayOf(m.top, m.bottom, m.left, m.right)
    }

    // Evaluated per call and never cached.
    override fun columnReservesWidth(): Boolean = columnReserves()
}
