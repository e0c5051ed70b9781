package br.com.albeto.accessory

/** Result of queuing an LED write. */
enum class LedWriteResult { ACCEPTED, NOT_CONNECTED, UNSUPPORTED, REJECTED }
