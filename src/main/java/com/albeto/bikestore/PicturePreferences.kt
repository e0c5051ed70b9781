package com.albeto.bikestore

/**
 * Persisted picture preferences: how the stream is fit to the panel, frame
 * pacing, video quality, panel aspect handling, and any DPI override.
 */
class PicturePreferences(private val store: KeyValueStore) {

    /**
     * Serialises setManualPanelSize with panelToMatch, so the three reads in panelToMatch are not
     * interleaved with the two-key write.
     */
    private val lock = Any()

    // -- A. Single-value settings (screen_fit, power_mode, video_quality, aa_dpi_override)

    /** How the stream is fit to the screen. Defaults to [ScreenFit.FILL]. */
    fun screenFit(): ScreenFit =
            ScreenFit.fromStored(store.getString(KEY_SCREEN_FIT).valueOrNull())

    fun setScreenFit(value: ScreenFit) {
        store.putString(KEY_SCREEN_FIT, value.getStoredValue())
    }

    /** The frame-pacing / throughput trade-off intent. */
    fun framePacing(): FramePacing =
            FramePacing.fromStored(store.getString(KEY_FRAME_PACING).valueOrNull())

    fun setFramePacing(value: FramePacing) {
        store.putString(KEY_FRAME_PACING, value.storedValue)
    }

    /** The user's requested video quality. */
    fun videoQuality(): VideoQuality =
            VideoQuality.fromStored(store.getString(KEY_VIDEO_QUALITY).valueOrNull())

    fun setVideoQuality(value: VideoQuality) {
        store.putString(KEY_VIDEO_QUALITY, value.storedValue)
    }

    /**
     * Returns the user-configured density override, or `null` when no
     * override is set (the default). Non-positive values are rejected at the
     * setter, so the check here only guards against stray on-disk state.
     */
    fun densityWish(): Int? = store.getInt(KEY_DENSITY_WISH).valueOrNull()?.takeIf { it > 0 }

    /**
     * Null, zero or a negative value removes the key instead of storing it, so densityWish() reads
     * null again.
     */
    fun setDensityWish(dpi: Int?) {
        if (dpi != null && dpi > 0) {
            store.putInt(KEY_DENSITY_WISH, dpi)
        } else {
            store.remove(KEY_DENSITY_WISH)
        }
    }

    // -- B. Match-aspect resolution

    /** The match-aspect mode, defaulting to [MatchAspectMode.DEFAULT] (AUTO). */
    fun matchAspectMode(): MatchAspectMode =
            MatchAspectMode.fromStored(store.getString(KEY_MATCH_MODE).valueOrNull())

    fun setMatchAspectMode(value: MatchAspectMode) {
        store.putString(KEY_MATCH_MODE, value.storedValue)
    }

    /**
     * The user-entered dimensions for MANUAL, or null when missing or outside
     * 1..8192 ([PanelRules.validManual]). A bad value falls back to the
     * detected/default size.
     */
    fun manualPanelWidth(): Int? = PanelRules.validManual(store.getInt(KEY_MANUAL_WIDTH).valueOrNull())

    /**
     * A stored value outside 1..8192 reads as null, which makes PanelRules fall back for that
     * dimension alone.
     */
    fun manualPanelHeight(): Int? = PanelRules.validManual(store.getInt(KEY_MANUAL_HEIGHT).valueOrNull())

    /** Persist both MANUAL dimensions together; false (and no write) if the size is not valid. */
    fun setManualPanelSize(width: Int, height: Int): Boolean {
        // A rejected size leaves both stored dimensions untouched.
        if (!CanvasSize.isValid(width, height)) return false
        // Both dimensions go into one edit so they are written together rather than one at a time.
        synchronized(lock) {
            store.edit()
                    .putInt(KEY_MANUAL_WIDTH, width)
                    .putInt(KEY_MANUAL_HEIGHT, height)
                    .apply()
        }
        return true
    }

    /**
     * Decide how to match the panel, consistently from the stored mode and
     * dimensions. See [PanelRules.decide] for the rules and fallback.
     */
    fun panelToMatch(remembered: CanvasSize?, profilePanel: CanvasSize?): PanelMatch = synchronized(lock) {
        // Mode and both dimensions are read under the lock, so one decision never mixes an old
        // width with a new height.
        PanelRules.decide(
                matchAspectMode(),
                manualPanelWidth(),
                manualPanelHeight(),
                remembered,
                profilePanel,
        )
    }

    private companion object {
        // -- A keys
        const val KEY_SCREEN_FIT = "screen_fit"
        /**
         * Stored key names differ from the property names; changing any string here orphans what
         * is already stored.
         */
        const val KEY_FRAME_PACING = "power_mode"
        const val KEY_VIDEO_QUALITY = "video_quality"
        const val KEY_DENSITY_WISH = "aa_dpi_override"

        // -- B keys
        const val KEY_MATCH_MODE = "match_aspect_mode"
        const val KEY_MANUAL_WIDTH = "match_aspect_w"
        const val KEY_MANUAL_HEIGHT = "match_aspect_h"
    }
}
