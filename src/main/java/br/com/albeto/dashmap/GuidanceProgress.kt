package br.com.albeto.dashmap

/** Where guidance stands now. */
data class GuidanceProgress(
    val status: GuidanceStatus,
    val remainingM: Int,
    val remainingSeconds: Int,
    /** Wall clock: "14:07". */
    val arrival: String,
) {
    /**
     * Read from status each time, so it always matches it. It is not a constructor field, so
     * equality and copy ignore it.
     */
    val statusKey: String
        get() = status.key
}
