package br.com.albeto.accessory.music

/**
 * What an Effects music session follows *with*, identified by a stable id:
 * BRIGHTNESS (scale the effect's own output), SPEED (modulate the effect's
 * rate) or BEAT (nudge the bulb's own clock). Speed needs
 * [LightCapabilities.effectSpeed], beat needs direction (custom) or pause
 * support, and anything unsupported falls back to brightness — see
 * [EffectFollowPlan.resolve].
 */
enum class EffectFollow(val id: String) {
    /**
     * fromId and isId match these ids, so a changed id resolves to BRIGHTNESS.
     */
    BRIGHTNESS("brightness"),
    SPEED("speed"),
    BEAT("beat");

    companion object {
        @JvmStatic
        fun fromId(id: String?): EffectFollow = entries.firstOrNull { it.id == id } ?: BRIGHTNESS

        @JvmStatic
        fun isId(id: String?): Boolean = entries.any { it.id == id }
    }
}
