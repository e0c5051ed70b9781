/*
 * Picks a country code from the SIM, then the network, then the locale, and names the source used.
 */
package br.com.albeto.safety

import kotlin.jvm.JvmStatic

object PhoneRegion {
    class Result(@JvmField val country: String?, @JvmField val source: String)

    @JvmStatic
    fun choose(sim: String?, network: String?, locale: String?): Result {
        clean(sim)?.let { return Result(it, "sim") }
        clean(network)?.let { return Result(it, "network") }
        return Result(clean(locale), "locale")
    }

    /**
     * Trims spaces and control characters and uppercases; only exactly two letters A–Z survive, so
     * " br" gives BR and "BRA" gives null.
     */
    @JvmStatic
    fun clean(iso: String?): String? = iso?.trim { it.code <= 32 }?.uppercase()?.let { value ->
        value.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
    }
}
