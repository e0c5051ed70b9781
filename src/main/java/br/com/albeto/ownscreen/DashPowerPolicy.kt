package br.com.albeto.ownscreen

/**
 * The power policy for the dash picture.
 *
 * Thermal state, low-power mode and battery are mapped here, as pure data,
 * onto an encoder plan: a frame-rate cap, a bitrate, and the warnings or the
 * stop that go with them.
 */
object DashPowerPolicy {

    const val LOW_BATTERY_PERCENT = 20

    /**
     * Only a genuine [ThermalLevel.CRITICAL] stops the projection outright.
     * Everything short of it adapts instead of stopping.
     */
    const val STOP_TOO_HOT: String =
        "O celular esquentou demais. Parei de enviar ao painel para ele esfriar."

    /**
     * FPS and BITRATE_PERCENT are indexed by the same step, so they must stay the same length.
     */
    private val FPS = intArrayOf(10, 5, 2)
    private val BITRATE_PERCENT = intArrayOf(100, 70, 50)

    /**
     * Map the device's state onto an encoder plan.
     *
     * Low-power mode is treated as one extra notch of thermal pressure, so
     * one table serves both.
     *
     * @param nominalBitrateBps the bitrate the stream was configured with
     */
    fun plan(
        thermal: ThermalLevel,
        lowPowerMode: Boolean,
        batteryPercent: Int,
        charging: Boolean,
        nominalBitrateBps: Int,
    ): PowerPlan {
        // Nothing else is computed here: the plan carries the lowest frame rate, the bitrate floor
        // and the stop text.
        if (thermal == ThermalLevel.CRITICAL) {
            return PowerPlan(
                FPS.last(),
                MIN_BITRATE_BPS,
                STOP_TOO_HOT,
            )
        }
        // Low-power mode adds one step, capped at the last table row. For example, ordinal 2 plus
        // low power gives 3, which is capped to 2: 2 fps at 50% bitrate.
        val step = (thermal.ordinal + if (lowPowerMode) 1 else 0)
            .coerceAtMost(FPS.lastIndex)
        return PowerPlan(
            maxFps = FPS[step],
            // Long arithmetic so the bitrate times the percentage cannot
            // overflow 32 bits.
            bitrateBps = (nominalBitrateBps.toLong() * BITRATE_PERCENT[step] / 100)
                .toInt()
                .coerceAtLeast(MIN_BITRATE_BPS),
            batteryWarning = batteryWarning(batteryPercent, charging),
        )
    }

    /**
     * Null while charging, while the charge is unknown (negative), and at or
     * above [LOW_BATTERY_PERCENT].
     */
    fun batteryWarning(batteryPercent: Int, charging: Boolean): String? {
        // 20% gives no warning and 19% does. Any negative value counts as unknown.
        if (charging || batteryPercent < 0 || batteryPercent >= LOW_BATTERY_PERCENT) {
            return null
        }
        return "Bateria do celular em $batteryPercent%. Ligue o carregador ou desconecte o painel."
    }

    /**
     * The floor is applied after scaling. A 400_000 bps nominal at 50% gives 200_000, which is
     * raised to 300_000. A zero or negative nominal also ends at 300_000.
     */
    const val MIN_BITRATE_BPS: Int = 300_000

    const val SESSION_NEEDS_FOREGROUND: Boolean = true
}
