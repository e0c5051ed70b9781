package br.com.albeto.accessory.music

/** Music-session reaction modes, each with a stable id. */
enum class MusicMode(val id: String) {
    PULSE("pulse"),
    BEAT_HUE("beat"),
    SPECTRUM("spectrum"),
    BAR("bar"),
    EFFECT("effect"),
    ;

    companion object {
        @JvmStatic
        fun fromId(id: String?): MusicMode = entries.firstOrNull { it.id == id } ?: PULSE
    }
}
