package br.com.albeto.projection.cleanlink

/**
 * Device-log tags and stable substrings of the link's log lines.
 */
internal object CleanLinkLog {

    /** Device-log prefix of link lines. */
    const val TAG = "[LINK]"

    /** Device-log prefix of probe lines. */
    const val PROBE_TAG = "[PROBE]"

    /** The line logged when CLIENT_INFO arrives from the bike. */
    const val CLIENT_INFO = "*** CLIENT_INFO from bike ***"

    /** Prefix of the sent-frames counter. */
    const val FRAMES_SENT = "framesSent="

    /** SoftAP up, but no EasyConn connection arrived. */
    const val NEVER_ANSWERED = "SoftAP is up but EasyConn never answered"

    /** The link ports are held by another app. */
    const val PORTS_HELD = "link ports are held by another app"

    /**
     * Lines are matched on these texts, so changing the wording changes what a search of the log
     * finds.
     */
    const val LINK_LOST = "link lost — re-probing"
    const val BIKE_CLOSED = "bike closed"
}
