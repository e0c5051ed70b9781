package br.com.albeto.wifi

/**
 * A moto da sessão, com a rede que o app conhece dela — ou sem nenhuma.
 *
 * [bikeId] é o slot da moto na caderneta; vazio quando não há moto ativa.
 */
data class SessionBikeWifi(
    val bikeId: String,
    val credentials: BikeWifiCredentials?,
    /** A moto foi escolhida pelo nome Bluetooth e não é a selecionada no app. */
    val pickedByBluetoothName: Boolean
)
