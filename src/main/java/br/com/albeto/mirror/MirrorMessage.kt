package br.com.albeto.mirror

/** One decoded message. */
sealed class MirrorMessage {
    data class Hello(val version: Int) : MirrorMessage()
    data class Source(val source: MirrorSource) : MirrorMessage()
    data class Plan(val source: MirrorSource, val plan: MirrorPlan) : MirrorMessage()
    data class Config(val format: MirrorFormat) : MirrorMessage()
    data class Rate(val maxFps: Int, val bitrateBps: Int) : MirrorMessage()
    /**
     * A plain class, so equality is identity; a data class would still compare the ByteArray by
     * reference, not by content.
     */
    class Video(val keyFrame: Boolean, val accessUnit: ByteArray) : MirrorMessage()
    data object KeyFrame : MirrorMessage()
    data class Stop(val reason: MirrorStopReason) : MirrorMessage()
    data class End(val reason: MirrorEndReason) : MirrorMessage()
    data class Log(val text: String) : MirrorMessage()
    // A frame that could not be read; the stream is unusable after it.
    data object Malformed : MirrorMessage()
}
