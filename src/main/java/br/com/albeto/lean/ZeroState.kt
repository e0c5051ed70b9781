package br.com.albeto.lean

/** Estado da calibracao do zero ao ligar. */
enum class ZeroState {
    NO_ZERO, // ainda sem zero — "aguardando"
    OK, // parado repousado: pitch atual virou o zero
    SUSPECT, // movendo ao ligar / sem sinal
}
