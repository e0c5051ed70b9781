package br.com.albeto.projection.session

/**
 * The stop-only slice of a component.
 */
fun interface Stoppable {
  fun stop()
}
