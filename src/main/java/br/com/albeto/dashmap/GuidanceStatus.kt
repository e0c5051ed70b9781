package br.com.albeto.dashmap

/**
 * The guidance state now, with its key and the text shown on the dash for it.
 */
enum class GuidanceStatus(val key: String, val dashText: String) {
    /**
     * An empty dashText means the dash shows no status line in that state: idle, guiding or
     * arrived.
     */
    IDLE(key = "idle", dashText = ""),
    ROUTING(key = "routing", dashText = "Calculando rota"),
    GUIDING(key = "guiding", dashText = ""),
    OFF_ROUTE(key = "off_route", dashText = "Recalculando rota"),
    NO_ROUTE(key = "no_route", dashText = "Sem rota. Tentando de novo"),
    NO_GPS(key = "no_gps", dashText = "Sem sinal de GPS"),
    ARRIVED(key = "arrived", dashText = ""),
}
