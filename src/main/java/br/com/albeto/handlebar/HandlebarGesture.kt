package br.com.albeto.handlebar

/**
 * Os gestos que o painel entrega: as setas ▲/▼ e o Enter apertado 1, 2 ou 3 vezes.
 * Os defaults são os que a notificação dos botões anuncia: "▲/▼ para andar · Enter 1× OK,
 * 2× voltar, 3× mapa".
 */
enum class HandlebarGesture(
    /** A ação de fábrica, usada enquanto o piloto não escolheu outra. */
    val defaultAction: HandlebarAction,
    /** Rótulo nas linhas do dash.log e na legenda do painel. */
    val logLabel: String,
) {
    NAV_BACK(HandlebarAction.KNOB_BACK, "▲"),
    NAV_FWD(HandlebarAction.KNOB_FORWARD, "▼"),
    SELECT_SINGLE(HandlebarAction.SELECT, "Enter 1×"),
    SELECT_DOUBLE(HandlebarAction.BACK, "Enter 2×"),
    SELECT_TRIPLE(HandlebarAction.MAP, "Enter 3×"),
}
