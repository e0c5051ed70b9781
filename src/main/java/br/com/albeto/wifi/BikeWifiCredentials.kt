package br.com.albeto.wifi

/**
 * Uma rede Wi-Fi de moto memorizada pelo app.
 *
 * [password] é `null` quando a senha da rede não é conhecida.
 */
data class BikeWifiCredentials(val ssid: String, val password: String?) {
    /** Este app conhece a senha dela e se conecta por ela sozinho. */
    val autoConnect get() = !password.isNullOrEmpty()
}
