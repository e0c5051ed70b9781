package br.com.albeto.ownscreen

/** What [FrameCadence] decides for the current frame. */
enum class FrameAction {
    NONE,
    PICTURE,
    /**
     * In FrameCadence.next this wins over PICTURE and KEEP_ALIVE.
     */
    KEY_FRAME,

    /** Resend the last picture so the dash does not read slow cadence as death. */
    KEEP_ALIVE,
}
