package br.com.albeto.ownscreen

// The connection phases of a session.
enum class SessionPhase { IDLE, JOINING_WIFI, CONNECTING, STREAMING }
