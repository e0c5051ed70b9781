package br.com.albeto.projection.session

// The ordered component driver: starts components in list order and stops them in REVERSE. start walks the
// list front-to-back and STOPS at the first component that throws — later components are not started. Each stop()
// is isolated: one throwing does not skip the rest (reverse teardown continues). [ProjectionAbort] is the routine
// short-circuit — it calls [onAborted] and starts no more components, rather than reporting a start-failure.
class ProjectionSession(
    val components: List<ProjectionComponent>,
    private val onStartFailed: (Exception) -> Unit,
    private val onAborted: () -> Unit,
    private val onStopFailed: (ProjectionComponent, Exception) -> Unit = { _, _ -> },
) {
    fun start() {
        for (component in components) {
            try {
                component.start()
            } catch (abort: ProjectionAbort) {
                onAborted()
                return
            } catch (e: Exception) {
                onStartFailed(e)
                return
            }
        }
    }

    fun stop() {
        // Every component is stopped, including those never started after an early return in
        // start().
        components.asReversed().forEach { component ->
            try {
                component.stop()
            } catch (e: Exception) {
                try {
                    // A throwing callback is swallowed too, so teardown still reaches the
                    // remaining components.
                    onStopFailed(component, e)
                } catch (e1: Exception) {
                }
            }
        }
    }
}
