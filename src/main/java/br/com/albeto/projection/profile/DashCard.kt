package br.com.albeto.projection.profile

/**
 * The dashboard cards.
 */
enum class DashCard { LEAN, WEATHER, MUSIC }
