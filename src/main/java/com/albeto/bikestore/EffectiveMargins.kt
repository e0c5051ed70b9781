/*
 * Compares, hashes and prints by both the margins and the customised flag, so equal margins with a
 * different flag are not equal.
 */
package com.albeto.bikestore

/**
 * The margins to apply plus whether they were customised.
 */
class EffectiveMargins(val margins: Margins, val customised: Boolean) {
    override fun equals(other: Any?): Boolean =
        other is EffectiveMargins && other.margins == margins &&
            other.customised == customised

    override fun hashCode(): Int = margins.hashCode() * 31 + customised.hashCode()

    override fun toString(): String = "EffectiveMargins(${margins}, customised=${customised})"
}
