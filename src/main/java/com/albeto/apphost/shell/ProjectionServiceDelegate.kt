/*
 * Bridges an Android Service to a ServiceShellCore built from one ShellConfig. Each start intent
 * is classified by ProjectionServiceControl.parse and passed to the core. State text and the
 * microphone request go through a main-thread scheduler, while onStartCommand, onDestroy and
 * lockStatus call the core directly.
 */
package com.albeto.apphost.shell

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.albeto.apphost.time.HandlerScheduler

class ProjectionServiceDelegate(
    private val service: Service,
    private val config: ShellConfig,
) {
    /** Runs core work on the main thread. */
    private val main = HandlerScheduler(Handler(Looper.getMainLooper()))
    private val platform = AndroidShellPlatform(service, config)
    private val core = ServiceShellCore(
        platform = platform,
        session = config.session,
        running = config.running,
        initialStateText = config.initialStateText,
        wantsMicrophone = config.wantsMicrophone,
        listener = config.listener,
    )

    fun setStateText(text: String) {
        main.runOrPost { core.stateText = text }
    }

    fun onCreate() = platform.createChannel()

    fun onStartCommand(intent: Intent?, flags: Int): Int {
        core.onCommand(ProjectionServiceControl.parse(intent, flags))
        // Not sticky: after killing the process, the system does not recreate the service unless
        // new start intents are pending.
        return Service.START_NOT_STICKY
    }

    fun onDestroy() = core.onDestroy()

    /**
     * Reads the shared config flag rather than the core, so it reflects whoever last set that
     * RunningState.
     */
    val isRunning: Boolean get() = config.running.value
    val isStopped: Boolean get() = core.isStopped

    /** Asks the core on the main thread to add the microphone foreground type. */
    fun allowMicrophoneNow(): Boolean = (main.callAndWait(
        MICROPHONE_TYPE_WAIT_MS, false,
    ) {
        core.allowMicrophoneNow()
    })

    fun lockStatus(): Map<LockKind, Boolean> = core.lockStatus()

    private companion object {
        /** Timeout for the one synchronous query to the main-thread service. */
        const val MICROPHONE_TYPE_WAIT_MS = 2000L
    }
}
