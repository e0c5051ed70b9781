/*
 * Tags queued LED frames. Every kind defaults to coalesce true and zero spacing, except the two
 * palette kinds, which set coalesce false and PALETTE_GAP_MS spacing.
 */
package br.com.albeto.accessory

enum class LedFrameKind(val coalesce: Boolean = true, val spacingMs: Long = 0L) {
    COLOR, BRIGHTNESS, POWER,
    MUSIC_STYLE, MUSIC_LEVEL, MUSIC_SENSITIVITY,
    MUSIC_PALETTE(coalesce = false, spacingMs = LedCustomEffect.PALETTE_GAP_MS),
    EFFECT, EFFECT_SPEED, EFFECT_DIRECTION, EFFECT_PAUSE,
    CUSTOM_EFFECT, CUSTOM_PALETTE(coalesce = false, spacingMs = LedCustomEffect.PALETTE_GAP_MS),
    CUSTOM_CYCLE
}
