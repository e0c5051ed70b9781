package br.com.albeto.recovery

/** Whether Android Auto reopens itself or stays closed. */
enum class ExitAction {
    /** Reopen Android Auto. */
    REOPEN,

    /** Stop the projection. */
    STOP,
}
