package com.albeto.bikestore

/**
 * The result of asking a device-local store for a value, kept
 * **separate** from both the value type and any default.
 *
 * A read has three outcomes:
 *
 *  - nothing is stored → [Status.ABSENT], and the caller supplies its
 *    **default**;
 *  - a matching value is stored → [Status.PRESENT];
 *  - the key holds a value of another type → [Status.WRONG_TYPE].
 *
 * Pairing the payload with an explicit [Status] keeps "no value"
 * structural instead of reserving a sentinel inside the value space.
 *
 * [valueOrNull] returns null for both the absent and the wrong-typed
 * case; check [status] where the two must be told apart.
 */
class Lookup<out T : Any> private constructor(
    val status: Status,
    private val stored: T?,
) {

    /**
     * How the requested value relates to what the device has stored.
     */
    enum class Status {
        /**
         * Nothing is stored — the caller should use the **default**.
         */
        ABSENT,

        /**
         * A matching value is stored; [Lookup.valueOrNull] returns it.
         */
        PRESENT,

        /**
         * The key holds a value of another type. Distinguished from
         * [ABSENT], though [Lookup.valueOrNull] returns null for it too.
         */
        WRONG_TYPE,
    }

    val isPresent: Boolean get() = status == Status.PRESENT

    /**
     * The stored value, or null when nothing (or the wrong kind of value)
     * is stored. `==` with another [Lookup] compares status and stored
     * value directly.
     */
    fun valueOrNull(): T? = stored

    /**
     * Type arguments are erased, so absent() requested for two different T compares equal, as do
     * two of() lookups holding equal values.
     */
    override fun equals(other: Any?): Boolean = other is Lookup<*> &&
            other.status == status &&
            other.stored == stored

    override fun hashCode(): Int = 31 * status.hashCode() + (stored?.hashCode() ?: 0)

    /**
     * Only the status is printed; the stored value never appears in the string.
     */
    override fun toString(): String = "Lookup($status)"

    companion object {
        /**
         * The two payload-free outcomes are shared singletons; because they hold null, casting
         * them to any T can never hand out a wrongly typed value.
         */
        private val ABSENT = Lookup<Any>(Status.ABSENT, null)
        private val WRONG_TYPE = Lookup<Any>(Status.WRONG_TYPE, null)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> absent(): Lookup<T> = ABSENT as Lookup<T>

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> wrongType(): Lookup<T> = WRONG_TYPE as Lookup<T>

        /**
         * This is the only way to get PRESENT, so a present lookup always carries a non-null
         * value.
         */
        @JvmStatic
        fun <T : Any> of(value: T): Lookup<T> = Lookup(Status.PRESENT, value)
    }
}
