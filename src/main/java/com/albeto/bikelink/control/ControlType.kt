package com.albeto.bikelink.control

/**
 * Message-type registry for the control links (the probe port and 10922). Bodies are JSON objects
 * (see [ControlMessage.json]); the framing is [ControlFraming].
 */
object ControlType {
    /** Phone -> dash on the probe port: "connect back to me". Empty body. */
    const val PROBE = 1

    /** Dash -> phone: `{"accepted":true|false}`. */
    const val PROBE_REPLY = 2

    /** Dash -> phone, first message of a control link: the dash's [DashInfo]. */
    const val CLIENT_INFO = 16

    /** Phone -> dash: the phone's profile, the identity chosen for this dash and its clock. */
    const val PHONE_INFO = 17

    /** Phone -> dash: `{"publicKey":b64 DER,"signature":b64}`, the dash's HUID signed by the phone. */
    const val HUID_ANSWER = 18

    /** Dash -> phone once it accepted the HUID answer: `{"serial":...}`. */
    const val CHECK_SN = 19

    /** Phone -> dash after CHECK_SN, shaped by [ClockQueryStyle]. */
    const val CLOCK_QUERY = 32

    /** Dash -> phone: `{"epochMs":...}`. */
    const val CLOCK_REPLY = 33
}
