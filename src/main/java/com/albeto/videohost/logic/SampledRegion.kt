package com.albeto.videohost.logic

/**
 * A horizontally and vertically centred rectangle of the image. Fractions are measured from the
 * centre, so 0.5/0.5 selects the middle quarter.
 */
data class SampledRegion(
    /** Fraction of the frame width sampled, where 0.5 discards a quarter on each side. */
    val horizontalFraction: Double,
    /** Fraction of the frame height sampled, where 0.5 discards a quarter at top and bottom. */
    val verticalFraction: Double
) {
    /** Left edge of the sample as a fraction of the frame width. */
    val uStart: Double get() = (1.0 - horizontalFraction) / 2.0

    /** Right edge of the sample as a fraction of the frame width. */
    val uEnd: Double get() = (1.0 + horizontalFraction) / 2.0

    /** Top edge of the sample as a fraction of the frame height. */
    val vStart: Double get() = (1.0 - verticalFraction) / 2.0

    /** Bottom edge of the sample as a fraction of the frame height. */
    val vEnd: Double get() = (1.0 + verticalFraction) / 2.0
}
