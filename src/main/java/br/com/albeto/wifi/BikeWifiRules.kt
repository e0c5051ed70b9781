package br.com.albeto.wifi

import com.albeto.dashprofiles.DashCatalog
import com.albeto.dashprofiles.DashDescription

/** Regras puras do Wi-Fi da moto. Isoladas do Android para serem verificadas sem aparelho. */
object BikeWifiRules {

    const val LOG_INTERNET_BACK = "[WIFI] default network has internet again"

    const val LOG_NO_INTERNET = "[WIFI] default network without internet: " +
        "the bike Wi-Fi became the phone's network (Waze and Spotify lose internet)"

    /** O painel padrão: a descrição da família padrão do catálogo. */
    @JvmStatic
    val defaultDash: DashDescription
        get() = DashCatalog.defaultFamily.description

    @JvmStatic
    fun cleanSsid(raw: String?): String? =
        raw?.trim()?.removeSurrounding("\"")?.trim()?.takeIf { it.isNotEmpty() && !it.equals("<unknown ssid>", true) }

    @JvmStatic
    @JvmOverloads
    fun isBikeSsid(ssid: String?, dash: DashDescription = defaultDash): Boolean =
        dash.matchesNetworkName(cleanSsid(ssid))

    /**
     * Atualiza as credenciais com o SSID realmente conectado, se for rede do painel. Uma rede
     * diferente da salva entra sem senha; fora disso, ficam as salvas.
     */
    @JvmStatic
    @JvmOverloads
    fun withConnectedSsid(
        saved: BikeWifiCredentials?,
        connected: String?,
        dash: DashDescription = defaultDash
    ): BikeWifiCredentials? {
        // A null, blank or non-dash network keeps the saved credentials, even when they are null.
        val ssid = cleanSsid(connected)?.takeIf { isBikeSsid(it, dash) } ?: return saved
        // Comparison ignores case. A null saved never matches, so a first dash network is stored
        // with no password.
        if (saved?.ssid.equals(ssid, true)) return saved
        return BikeWifiCredentials(ssid, null)
    }

    /** Com senha conhecida o app conecta sozinho; sem ela, vale a rede conectada no celular. */
    @JvmStatic
    fun mode(c: BikeWifiCredentials?): WifiMode =
        if (c?.autoConnect == true) WifiMode.APP_ONLY else WifiMode.CONNECTED_NETWORK

    /**
     * A linha a registrar quando a rede padrão perde ou recupera a internet; sem mudança, `null`.
     * Uma primeira amostra ([before] nulo) já sem internet também é registrada.
     */
    @JvmStatic
    fun defaultNetworkChange(before: Boolean?, now: Boolean): String? = when {
        // now true means the default network lacks internet, as in defaultWithoutInternet.
        // Example: (null, true) logs no internet, (true, false) logs internet back, and (null,
        // false) or (true, true) gives null.
        now && before != true -> LOG_NO_INTERNET
        !now && before == true -> LOG_INTERNET_BACK
        else -> null
    }

    /** A rede padrão do celular é a Wi-Fi e não foi validada com internet. */
    @JvmStatic
    fun defaultWithoutInternet(isWifi: Boolean, validated: Boolean): Boolean =
        isWifi && !validated
}
