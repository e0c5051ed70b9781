/*
 * Thrown from a component's start, this exception makes ProjectionSession call onAborted instead
 * of onStartFailed and start no later components.
 */
package br.com.albeto.projection.session

class ProjectionAbort(message: String) : RuntimeException(message)
