package br.com.albeto.mirror

/** The crop and destination geometry of a mirrored frame. */
data class MirrorPlan(
    val orientation: Int,
    val cropX: Int,
    val cropY: Int,
    val cropWidth: Int,
    val cropHeight: Int,
    val destX: Int,
    val destY: Int,
    val destWidth: Int,
    val destHeight: Int,
    val portrait: Boolean,
    val mode: MirrorFitMode,
)
