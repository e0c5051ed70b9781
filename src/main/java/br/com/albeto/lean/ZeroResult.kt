package br.com.albeto.lean

/** Resultado de uma tentativa de zerar. */
enum class ZeroResult { OK, NO_SENSOR, NOT_STILL }
