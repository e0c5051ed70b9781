package br.com.albeto.dashmap

/** Why a tile was requested. */
enum class TileReason { FIRST, EDGE, HEADING, ZOOM, THEME }
