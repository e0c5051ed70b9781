package br.com.albeto.accessory.music

import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Decides which wire commands one update needs. Colour is written only when supported and different from
 * what was last sent. Brightness is written when nothing was sent yet, when it moved by at least
 * [MIN_BRIGHTNESS_STEP] from the last value sent, or when it changed onto the 0 or 100 endpoint.
 */
object LightWritePlan {

    /** Smallest brightness move (out of 0..100) worth a packet. */
    const val MIN_BRIGHTNESS_STEP = 3

    @JvmStatic
    fun plan(target: LightTarget, sent: SentLight, supportsColor: Boolean): LightWrites {
        val color = target.color.takeIf { supportsColor && it != sent.color }
        val level = target.brightness.coerceIn(0, 100)
        val last = sent.brightness
        // Nothing sent yet counts as a full move of 100, so the first plan always writes
        // brightness.
        val move = if (last == null) 100 else abs(level - last)
        // Endpoints are written even on small moves. For example, if 98 was last sent and the
        // level is now 100, the move is only 2, but 100 is still written.
        val brightness = level.takeIf { move >= MIN_BRIGHTNESS_STEP || level != last && (level == 0 || level == 100) }
        return LightWrites(
            color = color,
            brightness = brightness,
            sent = SentLight(color ?: sent.color, brightness ?: sent.brightness),
        )
    }
}
