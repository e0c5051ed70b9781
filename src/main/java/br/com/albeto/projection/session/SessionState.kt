package br.com.albeto.projection.session

/**
 * The flags the session's threads share: whether the session stopped and whether the user left
 * Android Auto.
 */
class SessionState {
  /**
   * Only markStopped sets this, and nothing resets it: a stopped session stays stopped.
   */
  @Volatile var stopped = false
    private set
  @Volatile var userLeftAa = false

  /** Guards marking the session as stopped against work that checks it. */
  val lock = Any()

  /** Marks the teardown. */
  fun markStopped() {
    // Written under the lock, so code holding the lock sees the flag unchanged until it releases
    // it.
    synchronized(lock) { stopped = true }
  }
}
