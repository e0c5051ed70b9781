package com.albeto.bikelink.control

import com.albeto.bikelink.json.JsonValue

/** The probe exchange on the dash's probe port: one request, one reply. */
object ProbeMessages {
    fun request(): ControlMessage = ControlMessage(ControlType.PROBE)

    /** The dash's answer; with `accepted` it dials back to the phone's link ports. */
    fun reply(accepted: Boolean): ControlMessage =
        ControlMessage.of(ControlType.PROBE_REPLY, JsonValue.obj("accepted" to accepted))

    /** Only a PROBE_REPLY that says `"accepted":true` counts; silence (null) or anything else does not. */
    fun isAccepted(reply: ControlMessage?): Boolean =
        reply?.type == ControlType.PROBE_REPLY && reply.json()?.get("accepted") == JsonValue.Bool(true)
}
