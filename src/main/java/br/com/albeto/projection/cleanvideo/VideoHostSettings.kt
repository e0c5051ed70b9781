/*
 * Gives the video host its dash profile, frame limits, screen fit and margins, each fetched
 * through a call.
 */
package br.com.albeto.projection.cleanvideo

import com.albeto.bikestore.ScreenFit
import com.albeto.dashprofiles.DashDescription

interface VideoHostSettings {
    fun dash(): DashDescription
    fun qualityFactor(): Double
    fun frameCap(): Int
    fun fit(): ScreenFit
    fun columnReservesWidth(): Boolean

    fun screenMargins(): IntArray
}
