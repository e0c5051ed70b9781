package br.com.albeto.projection.profile

/**
 * Screen rectangle for a rail block: [slice] is the full area allocated to the
 * block and [content] is the rectangle its content is drawn in.
 * [separatorAbove] tells whether a separator sits above the block.
 */
data class RailBlockRect(
    val slice: PxRect,
    val content: PxRect,
    val separatorAbove: Boolean,
)
