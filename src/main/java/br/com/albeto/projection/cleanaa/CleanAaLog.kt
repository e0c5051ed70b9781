package br.com.albeto.projection.cleanaa

/**
 * The lines the clean bridge writes to the bike's log, and the markers
 * used to find them.
 */
object CleanAaLog {

    /**
     * Several markers below are built from TAG, so changing it changes what they match.
     */
    const val TAG = "[AA]"

    /** Dial retries against a server that isn't listening yet. */
    const val DIAL_ATTEMPTS = 20

    /** A dial attempt failing against the head unit server. */
    fun dialFailed(port: Int, attempt: Int, cause: String): String =
        "$TAG head unit server :$port no answer (try $attempt/$DIAL_ATTEMPTS) — $cause"

    /** No attempt made it: the step the user can take, spelled out. */
    fun neverAnswered(port: Int): String =
        "$TAG head unit server never answered on :$port — in Android Auto's " +
                "developer settings, start the head unit server"

    fun stillNoAnswer(port: Int, attempt: Int): String =
        "$TAG head unit server :$port still not answering (attempt $attempt)"

    fun handshakeOk(sessionNumber: Int): String =
        "$TAG handshake OK — clean receiver, connection $sessionNumber"

    fun decodeFps(fps: Int): String = "$TAG decode fps=$fps"

    /**
     * For example, readTimeout(10) gives "... WiFi read timeout (10s) - ...", which READ_TIMEOUT
     * matches.
     */
    fun readTimeout(seconds: Int): String =
        "$TAG AapRead: WiFi read timeout (${seconds}s) - nothing came from Android Auto"

    fun versionFailed(): String =
        "$TAG Handshake: Version request/response failed " +
            "(no answer from Android Auto)"

    /**
     * Each marker is a substring of the line its builder writes and must change with it.
     * HANDSHAKE_OK is a prefix of handshakeOk(n).
     */
    const val HANDSHAKE_OK = "$TAG handshake OK"
    /**
     * This one and READ_TIMEOUT carry no TAG, so they match with or without the prefix.
     */
    const val VERSION_FAILED = "Handshake: Version request/response failed"
    const val READ_TIMEOUT = "AapRead: WiFi read timeout"
    /**
     * Matches both dialFailed and stillNoAnswer. SERVER_NO_ANSWER narrows it to dialFailed.
     */
    const val SERVER_DIAL = "$TAG head unit server :"
    const val SERVER_NO_ANSWER = " no answer "
    /**
     * This does not contain SERVER_DIAL, since "never" comes where the colon would be.
     */
    const val SERVER_NEVER_ANSWERED = "$TAG head unit server never answered"
    const val DECODE_FPS = "$TAG decode fps="

    const val NAV_TAG = "[NAV]"

    /** kind 1 = the car's own navigation, kind 2 = the phone's navigation app. */
    fun navFocus(kind: Int): String =
        "$NAV_TAG navigation focus requested: kind $kind" + when (kind) {
            // Any kind other than 1 or 2 gets no gloss.
            1 -> " (the car's own navigation: the phone's navigation app let go of the map?)"
            2 -> " (the phone's navigation app)"
            else -> ""
        }
}
