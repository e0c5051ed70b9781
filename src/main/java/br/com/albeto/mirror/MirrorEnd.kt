package br.com.albeto.mirror

/** Why a session ended, with its string code. */
enum class MirrorEnd(val code: String) {
    /**
     * Keep each code distinct, since the code identifies the cause.
     */
    NONE(""),
    RIDER("rider"),
    SYSTEM("system"),
    LOST("lost"),
    STALLED("stalled"),
    DASH_GONE("dash_gone"),
    ENCODER("encoder"),
    PROTOCOL("protocol"),
    REPLACED("replaced"),
}
