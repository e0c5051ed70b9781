/*
 * Builds started decoders and encoders from their backends and releases any half-built codec
 * before a failure escapes. A decoder is opened, configured and started once. An encoder is tried
 * at each configuration level for the stream profile in order, with a fresh encoder for each
 * level, until one configures. That encoder then gets an input target and is started.
 */
package com.albeto.videohost.engine

import com.albeto.videohost.EncoderConfigLevel
import com.albeto.videohost.StreamProfile
import java.io.IOException

object CodecCreation {
    @Throws(IOException::class)
    fun createDecoder(
        backend: DecoderBackend,
        spec: DecoderSpec,
        target: DecoderOutputTarget,
        events: DecoderEvents,
    ): RawDecoder {
        val decoder = backend.open(spec)
        try {
            decoder.configure(spec, target)
            decoder.start(events)
            return decoder
        } catch (failure: Throwable) {
            // Releases the opened decoder so a failed configure or start does not leak it, then
            // rethrows the original failure.
            releaseQuietly(decoder::release)
            throw failure
        }
    }

    /**
     * Levels are tried in list order: BASELINE_3_1 tries three, and ENCODER_DEFAULT starts at
     * ENCODER_PROFILE.
     */
    fun encoderLevels(profile: StreamProfile): List<EncoderConfigLevel> =
        when (profile) {
            StreamProfile.BASELINE_3_1 ->
                listOf(
                    EncoderConfigLevel.EXPLICIT_PROFILE,
                    EncoderConfigLevel.ENCODER_PROFILE,
                    EncoderConfigLevel.MINIMAL,
                )
            StreamProfile.ENCODER_DEFAULT ->
                listOf(
                    EncoderConfigLevel.ENCODER_PROFILE,
                    EncoderConfigLevel.MINIMAL,
                )
        }

    fun createEncoder(
        backend: EncoderBackend,
        settings: EncoderSettings,
        events: EncoderEvents,
    ): CreatedEncoder {
        var lastFailure: Throwable? = null
        // Only a failed configure falls back to the next level; later failures propagate.
        for (level in encoderLevels(settings.profile)) {
            // A null from open aborts at once rather than moving to the next level.
            val encoder = backend.open() ?: throw IOException("no encoder available")
            try {
                encoder.configure(settings, level)
            } catch (failure: Throwable) {
                lastFailure = failure
                releaseQuietly(encoder::release)
                // Unless this rethrows, the failure is kept and the next level is tried.
                Failures.rethrowIfFatal(failure)
                continue
            }
            try {
                val inputTarget = encoder.createInputTarget()
                    ?: throw IllegalStateException("encoder gave no input target")
                encoder.start(events)
                return CreatedEncoder(encoder, inputTarget, level)
            } catch (failure: Throwable) {
                releaseQuietly(encoder::release)
                throw failure
            }
        }
        // Reached only when no level configured, so the last configure failure is thrown.
        throw lastFailure ?: IllegalStateException("no encoder configuration to try")
    }

    /**
     * Release errors are dropped so they do not replace the failure being rethrown, unless
     * Failures.rethrowIfFatal throws.
     */
    private inline fun releaseQuietly(release: () -> Unit) {
        try {
            release()
        } catch (failure: Throwable) {
            Failures.rethrowIfFatal(failure)
        }
    }
}
