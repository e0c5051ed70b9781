package com.albeto.bikelink.control

import com.albeto.bikelink.json.JsonValue

/**
 * The dash's CLIENT_INFO. Typed fields are null when the dash left the key out or sent it with
 * another JSON type; [raw] keeps the whole object so a reader can still look at such values.
 */
data class DashInfo(
    val huName: String?,
    val huid: String?,
    val channel: String?,
    val sdkVersion: String?,
    val packageName: String?,
    val versionName: String?,
    val flavor: Long?,
    val enableSockServerAuth: Boolean?,
    val supportLandscapeAdaptive: Boolean?,
    val supportScreenTouch: Boolean?,
    val raw: JsonValue.Obj,
) {
    companion object {
        /** Reads the typed fields out of [raw]; keys are the property names. */
        fun from(raw: JsonValue.Obj): DashInfo {
            // Channels are codes such as "37416": a dash may send them as a number or a string.
            fun text(name: String): String? = when (val v = raw[name]) {
                is JsonValue.Str -> v.value
                is JsonValue.Num -> v.text
                else -> null
            }
            fun flag(name: String): Boolean? = (raw[name] as? JsonValue.Bool)?.value
            return DashInfo(
                huName = text("huName"),
                huid = text("huid"),
                channel = text("channel"),
                sdkVersion = text("sdkVersion"),
                packageName = text("packageName"),
                versionName = text("versionName"),
                flavor = (raw["flavor"] as? JsonValue.Num)?.text?.toLongOrNull(),
                enableSockServerAuth = flag("enableSockServerAuth"),
                supportLandscapeAdaptive = flag("supportLandscapeAdaptive"),
                supportScreenTouch = flag("supportScreenTouch"),
                raw = raw,
            )
        }
    }
}
