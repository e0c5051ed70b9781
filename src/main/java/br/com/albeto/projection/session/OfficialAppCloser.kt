package br.com.albeto.projection.session

import android.app.ActivityManager
import android.content.Context

// The official-app closer: best-effort close of the official apps (background kill
// only). Runs on start; a failed kill just logs. It retains no handle — a past close
// needs no undo.
class OfficialAppCloser(
    private val context: Context,
    private val log: (String) -> Unit,
    private val officialApps: () -> List<String>,
) : ProjectionComponent {
    override fun start() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (pkg in officialApps()) {
            try {
                // Only checks the package is installed. A missing package throws, and it is
                // skipped without a log line.
                context.packageManager.getPackageInfo(pkg, 0)
            } catch (e: Exception) {
                continue
            } // not installed
            try {
                // Only background processes are killed, so an app in the foreground keeps running.
                // Android also requires the KILL_BACKGROUND_PROCESSES permission.
                am.killBackgroundProcesses(pkg)
                log("[APP] official app closed in the background: $pkg")
            } catch (e: Exception) {
                log("[APP] could not close $pkg: $e")
            }
        }
    }

    // Best-effort close has no owned resource to release — nothing to undo.
    override fun stop() {}
}
