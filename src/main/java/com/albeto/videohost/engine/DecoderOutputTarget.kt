package com.albeto.videohost.engine

/** The surface-side handle a decoder renders into. */
public interface DecoderOutputTarget {
    /** Whether the target may still be used. */
    public val isValid: Boolean
}
