package com.albeto.apphost.wifi

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.net.Socket

/**
 * Turns on fast TCP keepalive for a socket. Every step is best-effort: a refusal
 * leaves the OS defaults and is reported as false, never thrown.
 */
object TcpKeepAlive {
    // Linux TCP_KEEP* option values (include/uapi/linux/tcp.h).
    private const val TCP_KEEPIDLE = 4
    /**
     * Raw option numbers passed to setsockoptInt at the IPPROTO_TCP level.
     */
    private const val TCP_KEEPINTVL = 5
    private const val TCP_KEEPCNT = 6
    const val IDLE_SECONDS = 10
    const val INTERVAL_SECONDS = 5
    /**
     * First probe after 10 s idle, then every 5 s. Four unanswered probes drop the connection
     * after about 10 + 4 × 5 = 30 s.
     */
    const val PROBES = 4

    fun apply(socket: Socket): Boolean = try {
        // SO_KEEPALIVE must be on for the TCP_KEEP* values to matter.
        socket.keepAlive = true
        ParcelFileDescriptor.fromSocket(socket).use { pfd ->
            // ParcelFileDescriptor.fromSocket dups the fd; closing the PFD just
            // closes the dup, not the connection.
            val fd = pfd.fileDescriptor
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, IDLE_SECONDS)
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, INTERVAL_SECONDS)
            Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, PROBES)
        }
        // If a later option fails, earlier ones stay applied and the result is still false.
        true
    } catch (e: Exception) {
        // SocketException / ErrnoException — best-effort.
        false
    }
}
