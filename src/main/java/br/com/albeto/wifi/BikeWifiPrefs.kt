package br.com.albeto.wifi

import android.content.Context
import android.net.wifi.WifiManager

/**
 * A caderneta de Wi-Fis do app: um mapa de rede por moto, com a ativa em foco, guardado em
 * SharedPreferences.
 */
object BikeWifiPrefs {

    private const val FILE = "albeto_bike_wifi"
    /**
     * Serializes the read-modify-write in update within this process.
     */
    private val lock = Any()

    @JvmStatic
    fun setActiveBike(ctx: Context, bikeId: String?) {
        update(ctx) { BikeWifiBookRules.withActive(it, bikeId) }
    }

    @JvmStatic
    fun save(ctx: Context, c: BikeWifiCredentials) {
        update(ctx) { BikeWifiBookRules.save(it, null, c) }
    }

    @JvmStatic
    fun forget(ctx: Context, bikeId: String?) {
        update(ctx) { BikeWifiBookRules.forget(it, bikeId) }
    }

    /**
     * Memoriza a rede atual na moto ativa, se for rede do painel. Devolve as credenciais da moto ativa.
     */
    @JvmStatic
    fun rememberIfConnected(ctx: Context): BikeWifiCredentials? {
        val connected = connectedSsid(ctx)
        val book = update(ctx) { BikeWifiBookRules.rememberConnected(it, null, connected) }
        return BikeWifiBookRules.of(book)
    }

    /**
     * Memoriza a rede atual na moto da sessão e devolve essa moto, escolhida pelo nome Bluetooth ou,
     * senão, a ativa.
     */
    @JvmStatic
    fun forSession(ctx: Context, autoBluetoothName: String?): SessionBikeWifi {
        val connected = connectedSsid(ctx)
        // Remembers the network into the session bike, then recomputes the session from the new
        // book, so the result carries the network just stored.
        val book = update(ctx) {
            BikeWifiBookRules.rememberConnected(it, BikeWifiBookRules.forSession(it, autoBluetoothName).bikeId, connected)
        }
        return BikeWifiBookRules.forSession(book, autoBluetoothName)
    }

    private fun connectedSsid(ctx: Context): String? =
        try {
            // Any failure reading Wi-Fi yields null, which leaves the saved credentials untouched.
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            @Suppress("DEPRECATION")
            BikeWifiRules.cleanSsid(wm?.connectionInfo?.ssid)
        } catch (_: Exception) { null }

    // Lê a caderneta do arquivo, aplica a mudança e regrava o arquivo inteiro só se algo mudou.
    private fun update(ctx: Context, change: (BikeWifiBook) -> BikeWifiBook): BikeWifiBook =
        synchronized(lock) {
            val prefs = prefs(ctx)
            // Non-string values read as null. They and legacy keys are absent from the encoded
            // map, so their presence forces a rewrite that drops them.
            val stored = prefs.all.entries.associate { (key, value) -> key to (value as? String) }
            val book = change(BikeWifiBookRules.decode(stored))
            val updated = BikeWifiBookRules.encode(book)
            if (updated != stored) {
                // Clearing first removes forgotten slots. apply() writes to disk asynchronously.
                prefs.edit().clear().apply {
                    updated.forEach { (key, value) -> putString(key, value) }
                }.apply()
            }
            book
        }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
