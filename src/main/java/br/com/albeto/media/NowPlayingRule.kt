package br.com.albeto.media

object NowPlayingRule {
    /** How long a paused track's card stays before clearing. */
    const val PAUSED_SHOW_MS: Long = 10_000

    /** The source choice; the policy lives in [MediaMirrorChooser]. */
    @JvmStatic
    fun pick(
        candidates: List<MediaCandidate>,
        ownPackage: String,
        currentPackage: String?,
    ): MediaCandidate? = MediaMirrorChooser.pickSticky(candidates, ownPackage, currentPackage)

    /** What the card does for a state at `nowMs`. */
    @JvmStatic
    fun visibility(np: NowPlaying?, nowMs: Long): NowPlayingVisibility = when {
        // A blank title hides the card even while it is playing.
        np == null || np.title.isBlank() -> NowPlayingVisibility.HIDDEN
        np.playing -> NowPlayingVisibility.PLAYING
        // The paused card lasts PAUSED_SHOW_MS from the last play/pause flip. For example, a pause
        // at 5_000 shows until 14_999 and is hidden at 15_000.
        nowMs - np.changedAtMs < PAUSED_SHOW_MS -> NowPlayingVisibility.PAUSED
        else -> NowPlayingVisibility.HIDDEN
    }

    /** The next [NowPlaying] from a freshly-read session, or null when it has no title. The
     *  freshness clock keeps the previous time while the play flag is unchanged and restarts at
     *  `nowMs` whenever the flag flips. */
    @JvmStatic
    fun next(previous: NowPlaying?, title: String?, artist: String?, playing: Boolean,
             appLabel: String, nowMs: Long): NowPlaying? {
        val name = title?.trim().orEmpty()
        if (name.isEmpty()) return null
        // The clock restarts only on a flip. A title change while paused does not extend the
        // paused window.
        val changedAt = if (previous == null || previous.playing != playing) nowMs
                        else previous.changedAtMs
        return NowPlaying(name, artist?.trim().orEmpty(), playing, appLabel, changedAt)
    }

    /** Log only when the source or the play/pause flag moves; title and artist changes are not
     *  logged. */
    @JvmStatic
    fun logChanged(previous: NowPlaying?, next: NowPlaying?): Boolean =
        previous?.appLabel != next?.appLabel || previous?.playing != next?.playing

    /**
     * Title and artist are left out, matching what logChanged tracks.
     */
    @JvmStatic
    fun logLine(np: NowPlaying?): String = if (np == null) "[MEDIA] now playing: nothing"
        else "[MEDIA] now playing: ${np.appLabel} ${if (np.playing) "playing" else "paused"}"

    /** Demo input: "title|artist|playing" → a card labelled "Demo". A third field of "paused",
     *  "false" or "pause" marks it paused; anything else counts as playing. */
    @JvmStatic
    fun parseDemo(text: String?, nowMs: Long): NowPlaying? {
        if (text == null) return null
        // Text without '|' is a title alone. A missing artist becomes empty, and a missing third
        // field counts as playing.
        val parts = text.trim().split('|')
        val title = parts.getOrNull(0)?.trim().orEmpty()
        if (title.isEmpty()) return null
        return NowPlaying(
            title,
            parts.getOrNull(1)?.trim().orEmpty(),
            playing = parts.getOrNull(2)?.trim()?.lowercase() !in setOf("paused", "false", "pause"),
            appLabel = "Demo",
            changedAtMs = nowMs,
        )
    }
}
