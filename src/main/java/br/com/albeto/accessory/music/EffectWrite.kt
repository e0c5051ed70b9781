/*
 * Maps an effect setting change onto one queued LED frame, choosing the frame kind per variant and
 * building its payload with the family's command builder.
 */
package br.com.albeto.accessory.music

import br.com.albeto.accessory.LedFamily
import br.com.albeto.accessory.LedFrameKind
import br.com.albeto.accessory.LedQueuedFrame

sealed class EffectWrite {
    data class Brightness(val pct: Int) : EffectWrite()
    data class Speed(val value: Int) : EffectWrite()
    data class Direction(val direction: Int) : EffectWrite()
    data class Paused(val paused: Boolean) : EffectWrite()

    /**
     * Returns null when the family's builder gives null for speed, direction or pause; brightness
     * always yields a frame.
     */
    fun frame(family: LedFamily): LedQueuedFrame? {
        val commands = family.builder
        return when (this) {
            is Brightness -> LedQueuedFrame(LedFrameKind.BRIGHTNESS, commands.brightness(pct))
            is Speed -> commands.effectSpeed(value)?.let { LedQueuedFrame(LedFrameKind.EFFECT_SPEED, it) }
            is Direction -> commands.effectDirection(direction)?.let {
                LedQueuedFrame(LedFrameKind.EFFECT_DIRECTION, it)
            }
            is Paused -> commands.effectPaused(paused)?.let { LedQueuedFrame(LedFrameKind.EFFECT_PAUSE, it) }
        }
    }
}
