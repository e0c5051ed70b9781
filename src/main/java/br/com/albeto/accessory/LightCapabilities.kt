package br.com.albeto.accessory

/**
 * Quais recursos a peça conectada expõe. Calculado a partir do `LedFrameBuilder` — o builder devolve
 * `null` para um opcode desconhecido, então quem chama só liga a UI que tem protocolo.
 *
 * **`namedEffects` é passado de fora, não derivado aqui**: a seção de presets nomeados só aparece
 * quando quem chama o declara e o builder também monta o efeito por nome (`effect()`). Os demais
 * recursos (`effect` por nome, `effectSpeed`, `effectPaused`, `customEffect`...) são sondados
 * independentemente.
 */
data class LightCapabilities(
    val color: Boolean,
    val musicBar: Boolean,
    val musicBarStyles: Boolean,
    val musicSensitivity: Boolean,
    val musicPalette: Boolean,
    val effects: Boolean,
    val namedEffects: Boolean,
    val effectSpeed: Boolean,
    val pause: Boolean,
    val customEffects: Boolean,
    val customCycle: Boolean,
    val customDirection: Boolean,
) {
    /**
     * A linked map keeps the keys in declaration order, so consumers iterating the map see a
     * stable order.
     */
    fun toMap(): Map<String, Boolean> = linkedMapOf(
        "color" to color,
        "musicBar" to musicBar,
        "musicBarStyles" to musicBarStyles,
        "musicSensitivity" to musicSensitivity,
        "musicPalette" to musicPalette,
        "effects" to effects,
        "namedEffects" to namedEffects,
        "effectSpeed" to effectSpeed,
        "pause" to pause,
        "customEffects" to customEffects,
        "customCycle" to customCycle,
        "customDirection" to customDirection,
    )

    companion object {
        @JvmStatic
        fun of(builder: LedFrameBuilder, namedEffects: Boolean): LightCapabilities {
            // The effect probe is computed once because namedEffects also depends on it.
            val effects = builder.effect(1) != null
            // Custom effects count only when both the first kind and a palette frame can be built.
            // customCycle and customDirection are gated on this, so they are never true without
            // customEffects.
            val customEffects = builder.customEffect(LedCustomEffect.KINDS.first()) != null &&
                builder.customPalette(1, 0, 0, 0, 1) != null
            // Each flag is true when the builder returns a frame for a sample argument. The
            // argument values are only probes.
            return LightCapabilities(
                color = builder.color(0, 0, 0) != null,
                musicBar = builder.musicLevel(1) != null,
                musicBarStyles = builder.musicStyle(0) != null,
                musicSensitivity = builder.musicSensitivity(50) != null,
                musicPalette = builder.musicPalette(0, 0, 0, 0, 1) != null,
                effects = effects,
                namedEffects = namedEffects && effects,
                effectSpeed = builder.effectSpeed(50) != null,
                pause = builder.effectPaused(true) != null,
                customEffects = customEffects,
                customCycle = customEffects && builder.customCycle() != null,
                customDirection = customEffects && builder.effectDirection(0) != null,
            )
        }
    }
}
