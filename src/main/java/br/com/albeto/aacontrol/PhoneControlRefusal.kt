package br.com.albeto.aacontrol

/**
 * Why a phone-driven control action was refused. `code` is the machine token
 * reported back for the refusal.
 */
enum class PhoneControlRefusal(val code: String) {
    /** The bike is moving. */
    MOVING("moving"),

    /** No live Android Auto session for the action to reach. */
    NO_SESSION("no_session"),

    /** A tap while Android Auto is not in touch mode. */
    NO_TOUCH("no_touch"),

    /** A focus-moving key while Android Auto is in touch mode. */
    NO_FOCUS("no_focus"),

    /** A select on a picture too old to show what is selected. */
    STALE_PICTURE("stale_picture"),

    /** A tap outside the mirrored projection image. */
    OUTSIDE("outside"),
}
