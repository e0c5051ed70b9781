package com.albeto.videohost.engine

/**
 * Failure text and the fatal-error distinction. Recoverable failures are observations, never
 * crashes. `VirtualMachineError` is the one Throwable kind that must escape.
 */
internal object Failures {
    /** Description for events, at most 200 characters. */
    fun describe(t: Throwable): String {
        // For example, an exception with a null message yields just its simple class name, while
        // an IOException with message "x" yields "IOException: x".
        val text = t.javaClass.simpleName + (t.message?.let { ": $it" } ?: "")
        // A 250-character text is cut to its first 200 characters.
        return if (text.length > 200) text.substring(0, 200) else text
    }

    /** Throws [t] when it is too severe to own a recovery policy. */
    fun rethrowIfFatal(t: Throwable) {
        // OutOfMemoryError and StackOverflowError are VirtualMachineErrors and always propagate.
        if (t is VirtualMachineError) throw t
    }
}
