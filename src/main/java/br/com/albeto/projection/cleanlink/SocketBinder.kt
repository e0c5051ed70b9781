package br.com.albeto.projection.cleanlink

import java.io.IOException
import java.net.Socket

/**
 * Binds a freshly accepted control socket before the state machine uses it.
 */
fun interface SocketBinder {

    /** Binds the socket. */
    @Throws(IOException::class)
    fun bind(socket: Socket)

    /**
     * NONE leaves every socket as it is and never throws.
     */
    companion object {

        /** Binds nothing. */
        val NONE: SocketBinder = SocketBinder { }
    }
}
