package br.com.albeto.projection.cleanlink

import java.io.IOException
import java.net.Socket

/**
 * Adjusts a freshly accepted control socket before the state machine touches it.
 */
fun interface SocketTuner {
    fun tune(socket: Socket)

    companion object {
        /** Turns on TCP keep-alive, ignoring sockets that refuse it. */
        val KEEP_ALIVE: SocketTuner = SocketTuner { socket ->
            try {
                // The IOException is swallowed, so a socket refusing keep-alive is still used
                // without it.
                socket.setKeepAlive(true)
            } catch (_: IOException) {
            }
        }
    }
}
