package com.albeto.dashprofiles

/**
 * A value the dash reported, kept apart from a value it did not.
 *
 * Absence is kept, not coerced to zero or to empty. Reported values print as
 * hidden.
 */
sealed class ReportedValue {
    /**
     * Equality and hashing go by the value, but toString hides it, so reported values never show
     * up in printed or logged output.
     */
    class Text(val value: String) : ReportedValue() {
        override fun equals(other: Any?) = other is Text && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Text(hidden)"
    }

    class Whole(val value: Long) : ReportedValue() {
        override fun equals(other: Any?) = other is Whole && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Whole(hidden)"
    }

    class Fraction(val value: Double) : ReportedValue() {
        override fun equals(other: Any?) = other is Fraction && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Fraction(hidden)"
    }

    class Flag(val value: Boolean) : ReportedValue() {
        override fun equals(other: Any?) = other is Flag && other.value == value
        override fun hashCode() = value.hashCode()
        override fun toString() = "Flag(hidden)"
    }

    /** No value was reported. */
    data object Absent : ReportedValue()

    companion object {
        /**
         * Null maps to Absent, never to zero or empty, so Text("") and Whole(0) still mean the
         * dash reported something.
         */
        fun text(value: String?): ReportedValue = value?.let { Text(it) } ?: Absent
        fun whole(value: Long?): ReportedValue = value?.let { Whole(it) } ?: Absent
        fun number(value: Double?): ReportedValue = value?.let { Fraction(it) } ?: Absent
        fun flag(value: Boolean?): ReportedValue = value?.let { Flag(it) } ?: Absent
    }
}
