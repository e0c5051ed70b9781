package br.com.albeto.projection.session

import br.com.albeto.projection.DashLogWriter

import java.io.File

/**
 * The session's logging. Everything the session says goes out through the single `log`, which
 * feeds two destinations: the listener installed right now and the durable log written by
 * [DashLogWriter]. A debug artefact must never stop the projection, so this wrapper swallows
 * what it can catch.
 */
internal class SessionLog(
  filesDir: () -> File,
  /** The destination installed right now — read fresh on every message, so a replaced listener starts taking them. */
  listener: () -> ((String) -> Unit)?
) {
  init {
    // A throwing filesDir gives null instead of failing construction.
    DashLogWriter.init { try { filesDir() } catch (e: Exception) { null } }
  }

  /** Swallows a throwing listener as well: nothing this object does may be able to stop the projection. */
  val log: (String) -> Unit = { msg ->
    try { listener()?.invoke(msg) } catch (e: Exception) {}
    DashLogWriter.log(msg)
  }

  /** Nothing to release here. */
  fun shutdown() {}
}
