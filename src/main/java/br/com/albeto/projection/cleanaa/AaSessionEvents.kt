package br.com.albeto.projection.cleanaa

/**
 * What a clean session reports up to its fragment: session start and
 * end, decoding, guidance state, the next turn and its distance, and
 * who holds navigation.
 */
interface AaSessionEvents {
    /**
     * Members without a default body must be implemented; the ones with empty bodies may be
     * skipped.
     */
    fun audioActive()

    fun decoding()

    /** The distance to the next turn, in meters. */
    fun distance(meters: Int)

    /** Whether guidance is running. */
    fun guidance(running: Boolean)

    /** The navigation feed started or stopped. */
    fun navigationFeed(started: Boolean) {}

    /** Navigation focus was requested; [kind] is the focus type. */
    fun navigationFocus(kind: Int) {}

    /** The label of the next turn. */
    fun nextTurn(label: String)

    /** The server went silent or came back. */
    fun serverSilent(silent: Boolean) {}

    fun sessionEnded()

    /** The session is up; [input] takes the bike's inputs. */
    fun sessionStarted(input: CleanAaInput)
}
