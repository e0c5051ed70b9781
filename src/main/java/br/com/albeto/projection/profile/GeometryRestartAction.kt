package br.com.albeto.projection.profile

/** Outcome of comparing the running Android Auto geometry with the learned one. */
enum class GeometryRestartAction { MATCHES, RESTART, SKIP_SESSION_ALREADY_RESTARTED, SKIP_DASH_ALREADY_CORRECTED }
