package br.com.albeto.ownscreen

/**
 * Everything the session decides but does not do itself, so the session can
 * be driven with a clock and fakes.
 */
interface OwnScreenActions {
    /** Post a line to the log. */
    fun log(line: String)

    /** Ask Android to join the bike's Wi-Fi. Answers with a Wi-Fi event. */
    fun joinBikeWifi()

    /** Start the link service: probe the dash, offer it the picture. */
    fun startLink()

    /** Tear the link down. */
    fun stopLink()

    /** Whether the projection is running. */
    fun running(running: Boolean)

    /** The reason the projection stopped. */
    fun ended(reason: SessionEnd)
}
