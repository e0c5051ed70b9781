package br.com.albeto.projection.session

// A projection-session component pairs a [start] with its [stop] teardown.
interface ProjectionComponent {
    fun start(): Unit

    /**
     * Can run when start() threw or never ran, because the session stops every component.
     */
    fun stop(): Unit
}
