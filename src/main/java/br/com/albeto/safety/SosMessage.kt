package br.com.albeto.safety

import br.com.albeto.common.Numbers
import kotlin.jvm.JvmStatic

/**
 * The SMS body an emergency contact receives when a fall goes unanswered. Pure — the time
 * string and GPS fix are passed in rather than read here.
 */
object SosMessage {

    /**
     * @param time human-readable detection time.
     * @param lat / [lon] the fall spot's GPS fix, or null/NaN when none was available — the
     *        message then says so instead of printing a bogus "null"/"NaN" coordinate.
     */
    @JvmStatic
    fun text(time: String, lat: Double?, lon: Double?): String {
        // Both coordinates must be present and non-NaN; one alone still gives "indisponível". Six
        // decimals keep roughly 0.1 m of precision.
        val location = if (lat != null && lon != null && !lat.isNaN() && !lon.isNaN())
            "Localização: https://maps.google.com/?q=${Numbers.fixed(lat, 6)},${Numbers.fixed(lon, 6)} ."
        else "Localização indisponível."
        return "SK Rider: possível queda de moto detectada às $time. $location Tente ligar para confirmar."
    }
}
