/*
 * Kinds of light command: stream start and end, power-on, music style and sensitivity settings,
 * and streamed level, color or brightness.
 */
package br.com.albeto.accessory.music

enum class MusicLightAction {
    BEGIN_STREAM,
    END_STREAM,
    POWER_ON,
    MUSIC_STYLE,
    MUSIC_SENSITIVITY,
    MUSIC_LEVEL,
    STREAM_MUSIC_LEVEL,
    STREAM_COLOR,
    STREAM_BRIGHTNESS,
    BAR_FALLBACK
}
