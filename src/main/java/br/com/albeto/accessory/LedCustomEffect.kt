/*
 * Turns a custom-effect request into an ordered list of queued frames: a select frame, one palette
 * frame per colour, then direction, speed and an optional cycle frame. Each frame comes from the
 * family's builder. If the family cannot select the effect or set a palette slot, the whole plan
 * is null rather than partial. REPLACES collects the effect-related frame kinds in one set.
 */
package br.com.albeto.accessory

internal object LedCustomEffect {
    @JvmStatic
    val KINDS = listOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C)
    const val MAX_COLORS = 0x19

    /** Delay between consecutive palette-slot writes. */
    const val PALETTE_GAP_MS = 100L

    @JvmStatic
    val REPLACES: Set<LedFrameKind> = setOf(
        LedFrameKind.EFFECT,
        LedFrameKind.CUSTOM_EFFECT,
        LedFrameKind.CUSTOM_PALETTE,
        LedFrameKind.CUSTOM_CYCLE,
        LedFrameKind.EFFECT_DIRECTION,
        LedFrameKind.EFFECT_SPEED
    )

    /**
     * Builds the frame sequence for a custom effect with up to [MAX_COLORS] colours,
     * or null when the family can't express it.
     */
    @JvmStatic
    fun plan(
        family: LedFamily,
        kind: Int,
        colors: IntArray,
        speed: Int,
        direction: Int,
        cycle: Boolean = false
    ): List<LedQueuedFrame>? {
        val builder = family.builder
        val select = builder.customEffect(kind) ?: return null
        // Extra colours are dropped: with 30 colours, total becomes MAX_COLORS (0x19, 25), and
        // that count goes into every palette frame.
        val total = minOf(colors.size, MAX_COLORS)
        if (total == 0) return null
        // Capacity covers the palette frames plus select, direction, speed and cycle.
        val plan = ArrayList<LedQueuedFrame>(total + 4)
        plan += LedQueuedFrame(LedFrameKind.CUSTOM_EFFECT, select)
        // Each colour is read as ARGB and alpha is ignored: 0xFF336699 gives r 0x33, g 0x66 and b
        // 0x99.
        for ((index, argb) in colors.take(total).withIndex()) {
            val palette = builder.customPalette(
                slot = index + 1,
                r = (argb shr 16) and 0xFF,
                g = (argb shr 8) and 0xFF,
                b = argb and 0xFF,
                total = total
            ) ?: return null
            plan += LedQueuedFrame(LedFrameKind.CUSTOM_PALETTE, palette)
        }
        // Unlike palette slots, an unsupported direction or speed frame is simply left out of the
        // plan.
        builder.effectDirection(direction)?.let { plan += LedQueuedFrame(LedFrameKind.EFFECT_DIRECTION, it) }
        builder.effectSpeed(speed)?.let { plan += LedQueuedFrame(LedFrameKind.EFFECT_SPEED, it) }
        if (cycle) builder.customCycle()?.let { plan += LedQueuedFrame(LedFrameKind.CUSTOM_CYCLE, it) }
        return plan
    }
}
