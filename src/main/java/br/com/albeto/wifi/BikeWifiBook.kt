package br.com.albeto.wifi

/**
 * A caderneta de Wi-Fis: a rede salva de cada moto, sob o id dela, e a moto ativa.
 *
 * Imutável: [BikeWifiBookRules] devolve uma nova a cada mudança (`copy`), e a igualdade de valor
 * deixa [BikeWifiPrefs] ver se algo mudou. O slot `""` guarda a rede legada, sem moto.
 */
data class BikeWifiBook(
    val activeBikeId: String?,
    val byBike: Map<String, BikeWifiCredentials>,
)
