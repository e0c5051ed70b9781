package br.com.albeto.projection.cleanhost

import android.content.Context

/**
 * One host lifecycle at a time: the running bike network together with its
 * microphone type request.
 */
object AppHost {
    private class Running(
        val network: CleanBikeNetwork,
        val requestMicrophoneType: () -> Boolean,
    )

    /**
     * This field is read without locking by microphone() and network.
     */
    @Volatile private var running: Running? = null

    /** Preference files deleted at each begin. */
    private val STALE_PREFS =
        listOf(
            "albeto_bike_link",
            "albeto_aa_receiver",
            "albeto_video_host",
            "albeto_app_host",
            "albeto_client_identity",
        )

    val network: CleanBikeNetwork?
        get() = running?.network

    /**
     * Deletes the stale preferences and starts a new bike network as the
     * running host.
     */
    fun begin(
        context: Context,
        log: (String) -> Unit,
        isStopped: () -> Boolean,
        requestMicrophoneType: () -> Boolean,
    ): CleanBikeNetwork {
        // Runs before the network is built, so the new host never sees the old preference files.
        for (name in STALE_PREFS) context.deleteSharedPreferences(name)
        val network = CleanBikeNetwork(context, log, isStopped)
        // Any previous running host is replaced here but not released.
        running = Running(network, requestMicrophoneType)
        return network
    }

    fun end(network: CleanBikeNetwork) {
        network.release()
        // The identity check stops the end of an older network from clearing a newer host.
        if (running?.network === network) running = null
    }

    /**
     * The microphone asks the host that was running when it was built whether
     * to request the microphone type; without one the answer is false.
     */
    fun microphone(
        context: Context,
        log: (String) -> Unit,
        send: (Long, ByteArray, Int, Int) -> Boolean,
    ): HostMicrophone {
        // The host is captured once, so a later begin does not change what this microphone asks.
        val current = running
        return HostMicrophone(context, log, { current?.requestMicrophoneType?.invoke() == true }, send)
    }
}
