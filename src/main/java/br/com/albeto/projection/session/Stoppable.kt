package br.com.albeto.projection.session

/**
 * The stop-only slice of a component.
 */
internal interface Stoppable {
  fun stop()
}
