/*
 * Drives ProjectionSession with fake components. Each fake appends "+name" when started and
 * "-name" when stopped to one trail, and the session's three callbacks add their own markers to
 * that same list. Each test compares the whole trail, which checks both the order of the calls and
 * where each callback fires between them.
 */
package br.com.albeto.projection.session

import org.junit.Assert.assertEquals
import org.junit.Test

/** The component driver: list order up, reverse order down, whatever a component throws. */
class ProjectionSessionTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty trail. The
     * second test clears it between its two sessions.
     */
    private val trail = mutableListOf<String>()

    private fun part(name: String, onStart: () -> Unit = {}, onStop: () -> Unit = {}) = object : ProjectionComponent {
        override fun start() { trail += "+$name"; onStart() }
        override fun stop() { trail += "-$name"; onStop() }
    }

    private fun session(vararg parts: ProjectionComponent) = ProjectionSession(
        parts.toList(),
        onStartFailed = { trail += "failed:${it.message}" },
        onAborted = { trail += "aborted" },
        onStopFailed = { _, e -> trail += "stopFailed:${e.message}" },
    )

    @Test
    fun startsInOrderAndStopsInReverseEvenWhenAStopThrows() {
        val s = session(part("aa"), part("wifi", onStop = { throw IllegalStateException("busy") }), part("watch"))
        s.start()
        s.stop()
        assertEquals(listOf("+aa", "+wifi", "+watch", "-watch", "-wifi", "stopFailed:busy", "-aa"), trail)
    }

    @Test
    fun anAbortOrAFailureStartsNothingAfterItButEverythingIsStopped() {
        session(part("closer"), part("aa", onStart = { throw ProjectionAbort("no video host") }), part("wifi")).apply {
            start()
            stop()
        }
        // wifi was never started, yet it is still stopped. After an abort, stop covers the whole
        // list in reverse, not only the started parts.
        assertEquals(listOf("+closer", "+aa", "aborted", "-wifi", "-aa", "-closer"), trail)
        trail.clear()
        session(part("aa", onStart = { throw IllegalStateException("no cert") }), part("wifi")).start()
        // A plain exception reports failed, and here no stop call follows, so the trail ends
        // there.
        assertEquals(listOf("+aa", "failed:no cert"), trail)
    }
}
