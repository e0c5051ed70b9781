package br.com.albeto.projection.profile

/** Tipo de rede do telefone: NONE=sem rede, CELLULAR=dados móveis, WIFI, OTHER=outra. */
enum class PhoneNetwork { NONE, CELLULAR, WIFI, OTHER }
