/*
 * The three audio feeds that MusicSourceSelector chooses between by recent signal.
 */
package br.com.albeto.accessory.music

enum class MusicSource {
    PLAYBACK_CAPTURE,
    AA_CHANNEL,
    VISUALIZER,
}
