package br.com.albeto.accessory

/** One driver frame plus its kind. */
class LedQueuedFrame(val kind: LedFrameKind, val frame: ByteArray)
