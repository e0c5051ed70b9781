package br.com.albeto.projection.session

// The device-scoped registry of the current projection session: [begin] sets it, [end] clears it
// only if it is still the same session. The field is @Volatile, so it can be read from any thread.
object ProjectionSessions {
    @Volatile
    var current: ProjectionSessionContext? = null
        private set

    internal fun begin(session: ProjectionSessionContext) {
        current = session
    }

    internal fun end(session: ProjectionSessionContext) {
        // The identity check stops a late end() for an old session from clearing a newer one set
        // by begin().
        if (current === session) current = null
    }
}
