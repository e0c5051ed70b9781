package br.com.albeto.projection.cleanlink

import com.albeto.bikelink.control.DashInfo
import com.albeto.bikelink.json.JsonValue
import com.albeto.dashprofiles.DashReport
import com.albeto.dashprofiles.ReportedValue

/** Captures the CLIENT_INFO fields our controller model recognizes. */
fun DashInfo.toDashReport(): DashReport =
  DashReport(
    huid = ReportedValue.text(huid),
    huName = ReportedValue.text(huName),
    channel = ReportedValue.text(channel),
    sdkVersion = ReportedValue.text(sdkVersion),
    packageName = ReportedValue.text(packageName),
    versionName = ReportedValue.text(versionName),
    flavor =
      flavor.let { if (it != null) ReportedValue.whole(it) else raw.reported(FLAVOR) },
    supportLandscapeAdaptive =
      supportLandscapeAdaptive.let { if (it != null) ReportedValue.flag(it) else raw.reported(LANDSCAPE_ADAPTIVE) },
  )

/**
 * Raw CLIENT_INFO keys read only when the typed field is null.
 */
private const val FLAVOR = "flavor"
private const val LANDSCAPE_ADAPTIVE = "supportLandscapeAdaptive"

/**
 * A number token that parses as Long, such as "42", is whole. "4.5" becomes number(4.5). A token
 * that parses as neither gives number(null). A missing key or any other token type is Absent.
 */
private fun JsonValue.Obj.reported(name: String): ReportedValue =
  when (val value = this[name]) {
    // Tag the parsed JSON token, not a Kotlin rendering. A transmitted "true"
    // is text; only a JSON boolean is a flag.
    is JsonValue.Str -> ReportedValue.text(value.value)
    is JsonValue.Num ->
      value.text.toLongOrNull()?.let { ReportedValue.whole(it) }
        ?: ReportedValue.number(value.text.toDoubleOrNull())
    is JsonValue.Bool -> ReportedValue.flag(value.value)
    else -> ReportedValue.Absent
  }
