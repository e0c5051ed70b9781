/*
 * Packs the command frames for LED controllers into fixed nine-byte arrays that begin with 0x7B
 * and end with 0xBF, with the third byte naming the command. Numeric inputs are clamped through
 * LedBytes, so out-of-range values are pinned to the nearest limit rather than rejected. The one
 * exception is customEffect, which returns null for a kind outside LedCustomEffect.KINDS.
 */
package br.com.albeto.accessory

internal object Dmx7bFrames {
    fun brightness(pct: Int): ByteArray {
        val v = LedBytes.pct(pct)
        // Byte three scales the clamped percentage to 0..32: 50 gives 16 and 100 gives 32. Byte
        // five is 0x00 here, while level sends 0x01 in the same layout.
        return LedBytes.frame(0x7B, 0xFF, 0x01, v * 32 / 100, v, 0x00, 0xFF, 0xFF, 0xBF)
    }

    fun power(on: Boolean): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x04, if (on) 0x01 else 0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)

    fun style(style: Int): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x0B, LedBytes.clamp(style, 0, 4), 0x01, 0xFF, 0xFF, 0xFF, 0xBF)

    fun level(level: Int): ByteArray {
        val v = LedBytes.pct(level)
        return LedBytes.frame(0x7B, 0xFF, 0x01, v * 32 / 100, v, 0x01, 0xFF, 0xFF, 0xBF)
    }

    fun sensitivity(value: Int): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x0C, LedBytes.pct(value), 0x01, 0xFF, 0xFF, 0xFF, 0xBF)

    fun palette(index: Int, r: Int, g: Int, b: Int, total: Int): ByteArray =
        LedBytes.frame(
            0x7B, LedBytes.channel(index), 0x0E, 0xFE,
            LedBytes.channel(r), LedBytes.channel(g), LedBytes.channel(b), LedBytes.channel(total), 0xBF
        )

    fun effect(mode: Int): ByteArray {
        // EFFECT_AUTO (0xFF) passes through unchanged; other modes are pinned to 0x01..0xD2, so 0
        // becomes 0x01 and 0x200 becomes 0xD2.
        val m = if (mode == LedBytes.EFFECT_AUTO) LedBytes.EFFECT_AUTO else LedBytes.clamp(mode, 0x01, 0xD2)
        return LedBytes.frame(0x7B, 0xFF, 0x03, m, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)
    }

    fun effectSpeed(speed: Int): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x02, LedBytes.pct(speed), 0xFF, 0x00, 0xFF, 0xFF, 0xBF)

    fun effectDirection(direction: Int): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x0D, LedBytes.clamp(direction, 0, 1), 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)

    fun effectPaused(paused: Boolean): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x06, if (paused) 0x00 else 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)

    fun customEffect(kind: Int): ByteArray? {
        if (kind !in LedCustomEffect.KINDS) return null
        return LedBytes.frame(0x7B, 0xFF, 0x13, kind, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)
    }

    fun customPalette(slot: Int, r: Int, g: Int, b: Int, total: Int): ByteArray {
        // The colour is stretched so its brightest channel is 255: (100, 50, 0) has max 100 and
        // half 50, giving (255, (12750+50)/100 = 128, 0).
        val (nr, ng, nb) = LedBytes.normalizeToFull(r, g, b)
        // Slot and total are clamped to 1..MAX_COLORS, and byte three is 0xFD, where music palette
        // frames use 0xFE.
        return LedBytes.frame(
            0x7B, LedBytes.clamp(slot, 1, LedCustomEffect.MAX_COLORS), 0x0E, 0xFD,
            nr, ng, nb, LedBytes.clamp(total, 1, LedCustomEffect.MAX_COLORS), 0xBF
        )
    }

    fun customCycle(): ByteArray =
        LedBytes.frame(0x7B, 0xFF, 0x0F, 0x01, 0xFF, 0xFF, 0xFF, 0xFF, 0xBF)
}
