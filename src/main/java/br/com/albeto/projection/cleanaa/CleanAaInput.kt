package br.com.albeto.projection.cleanaa

/**
 * What a clean session accepts from the bike: keys, night mode, the
 * scroll knob and touches.
 */
interface CleanAaInput {
    /** Switches night mode. */
    fun night(isNight: Boolean)

    /** A key press. */
    fun key(keyCode: Int)

    /** The knob rolled by [delta] steps. */
    fun scroll(delta: Int)

    /** A touch event for one pointer at (x, y). */
    fun touch(action: Int, pointerId: Int, x: Int, y: Int)
}
