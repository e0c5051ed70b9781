/*
 * Holds the text of every log line the projection writes: fixed lines as constants, and lines with
 * values as functions that format them. OwnScreenSession logs several of these, among them the
 * Wi-Fi lines, the power lines and the formatted power plan. It compares each power-plan line with
 * the last one it logged, so any change to how powerPlan formats its values also changes which
 * samples count as new. The bare tags and markers below are substrings of the formatted lines, for
 * example FRAMES_SENT inside heartbeat and BIKE_CLOSED inside bikeClosed.
 */
package br.com.albeto.ownscreen

/** Every line the projecting screen writes. */
object OwnScreenLog {
    const val LINK_TAG = "[LINK]"

    const val PROBE_TAG = "[PROBE]"

    const val WIFI_ASKING = "[WIFI] asking Android to join the bike Wi-Fi"

    const val WIFI_JOINED = "[WIFI] bike Wi-Fi joined by the phone"

    const val WIFI_REFUSED = "[WIFI] the rider refused to join the bike Wi-Fi — stopping"

    const val WIFI_NOT_SAVED = "[WIFI] no saved bike Wi-Fi for this bike — stopping"

    const val WIFI_NOT_FOUND = "[WIFI] bike Wi-Fi not found"

    /**
     * The seconds come from integer division, so a retry of 10_000 ms reads 10s and one of 1_500
     * ms reads 1s.
     */
    fun wifiNotFound(detail: String, retryMs: Long) =
        "[WIFI] bike Wi-Fi not found ($detail) — trying again in ${retryMs / 1000}s"

    const val WIFI_LOST = "[WIFI] bike Wi-Fi lost — asking Android to join it again"

    const val TOO_HOT = "[POWER] phone too hot — stopping the dash picture"

    const val BATTERY_LOW = "[POWER] phone battery low and not charging"

    const val BATTERY_OK = "[POWER] phone battery ok again"

    /**
     * Kilobits are truncated: 1_234_567 bps shows as 1234 kbps, so two plans whose bitrates differ
     * by less than 1000 bps can give the same line.
     */
    fun powerPlan(thermal: ThermalLevel, lowPowerMode: Boolean, plan: PowerPlan) =
        "[POWER] thermal=${thermal.name.lowercase()} lowPower=$lowPowerMode" +
            " -> ${plan.maxFps} fps ${plan.bitrateBps / 1000} kbps"

    fun encoderChosen(name: String, width: Int, height: Int) =
        "[VIDEO] encoder $name ${width}x$height"

    fun encoderRebuild(name: String, why: String) =
        "[VIDEO] encoder $name failed ($why) — building it again"

    fun encoderHold() =
        "[VIDEO] hardware encoder unavailable in the background: repeating the last picture"

    fun encoderRebuiltInForeground() = "[VIDEO] encoder hardware rebuilt in the foreground"

    fun waitingForDash(control: Int, mediaControl: Int, mediaData: Int, host: String, probe: Int) =
        "[LINK] waiting for the dash on ports $control/$mediaControl/$mediaData, probing $host:$probe"

    const val CLIENT_INFO = "*** CLIENT_INFO from bike ***"

    fun clientInfo(huName: String?, channel: String?, sdk: String?, modelId: String, identity: String) =
        "[LINK] *** CLIENT_INFO from bike *** huName=$huName channel=$channel sdk=$sdk" +
            " model=$modelId identity=$identity"

    fun streamConfigured(canvasW: Int, canvasH: Int, w: Int, h: Int, fps: Int, kbps: Int, profile: String) =
        "[LINK] dash canvas ${canvasW}x$canvasH -> stream ${w}x$h $fps fps $kbps kbps ($profile)"

    /**
     * pullsTenths is a rate in tenths per second, split into whole and tenth digits: 123 prints as
     * 12.3/s and 7 as 0.7/s.
     */
    fun heartbeat(count: Int, video: Boolean, framesSent: Long, pullsTenths: Int) =
        "[LINK] hb#$count probed=true video=$video framesSent=$framesSent" +
            " pulls=${pullsTenths / 10}.${pullsTenths % 10}/s"

    const val BIKE_CLOSED = "bike closed"

    /** The dash closed the session. */
    fun bikeClosed(reason: String) = "[LINK] bike closed ($reason)"

    const val LINK_LOST = "link lost — re-probing"

    /**
     * Unlike wifiNotFound, the delay is printed in raw milliseconds.
     */
    fun linkLost(attempt: Int, max: Int, delayMs: Long) =
        "[LINK] link lost — re-probing (attempt $attempt/$max) in ${delayMs}ms"

    const val NEVER_ANSWERED = "SoftAP is up but EasyConn never answered"

    fun neverAnswered(attempts: Int) =
        "!! SoftAP is up but EasyConn never answered ($attempts attempts so far;" +
            " is the dash on its connection screen?)"

    const val PORTS_HELD = "link ports are held by another app"

    fun portsHeld(retryMs: Long) =
        "!! link ports are held by another app (usually the official app of the bike):" +
            " close it; trying again in ${retryMs}ms"

    const val FRAMES_SENT: String = "framesSent="
}
