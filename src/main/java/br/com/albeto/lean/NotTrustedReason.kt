package br.com.albeto.lean

/** Why a reminder is active when no mounted zero is trusted. */
enum class NotTrustedReason {
    /** No zero has been derived yet. */
    NO_ZERO,

    /** The phone has moved away from the known mounted geometry; the old zero is discarded. */
    PHONE_MOVED,
}
