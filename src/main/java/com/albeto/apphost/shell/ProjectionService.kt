package com.albeto.apphost.shell

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Base Android projection host. Consumer apps extend this and provide a
 * [ShellConfig]; the lifecycle handling lives in [ProjectionServiceDelegate].
 */
abstract class ProjectionService : Service() {
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var shell: ProjectionServiceDelegate
        private set

    /**
     * Start-only; binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The config is requested after super.onCreate, so subclasses see a created service.
        shell = ProjectionServiceDelegate(this, createShellConfig())
        shell.onCreate()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int = shell.onStartCommand(intent, flags)

    override fun onDestroy() {
        // The delegate is torn down before the framework's own destroy.
        shell.onDestroy()
        super.onDestroy()
    }

    protected abstract fun createShellConfig(): ShellConfig
}
