package br.com.albeto.projection.video

import br.com.albeto.projection.profile.DashCard

/** One card taken from (srcL, srcT) in the atlas and placed at (dstX, dstY) with size
 *  dstW x dstH; kind null means the single-card fallback. */
data class DashColumnPlacement(
    val kind: DashCard?,
    val srcL: Int,
    val srcT: Int,
    val dstX: Int,
    val dstY: Int,
    val dstW: Int,
    val dstH: Int,
)
