package br.com.albeto.mirror

/** What the session does with one captured frame. */
enum class FrameDecision {
    /** Release the buffer without rendering. */
    DROP,
    /** Render it and push it. */
    ENCODE,
    /** Render it and push it flagged as a sync frame. */
    ENCODE_KEY,
}
