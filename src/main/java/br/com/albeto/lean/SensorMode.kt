package br.com.albeto.lean

/** Onde o celular está durante a medição. */
enum class SensorMode { MOUNTED, POCKET }
