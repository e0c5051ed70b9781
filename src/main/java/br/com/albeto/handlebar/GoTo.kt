package br.com.albeto.handlebar

import android.app.ActivityManager
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import br.com.albeto.navigation.NavigationDestination
import br.com.albeto.projection.navapp.NavAppPrefs

/**
 * Abre o app de navegação (Waze ou Google Maps): o botão "Navegar" da tela e a ação
 * [HandlebarAction.NAVIGATE_HOME] do guidão, que leva pra "Casa".
 */
object GoTo {

    /**
     * Intent que abre [app] ("waze"/"maps") já com a rota pra [destination]; sem destino, só
     * abre o app. `null` se o app é desconhecido ou, sem destino, não tem tela inicial.
     */
    @JvmStatic
    fun intent(pm: PackageManager, app: String, destination: String?): Intent? {
        val packageName = NavAppPrefs.PACKAGES[app] ?: return null
        val intent = if (destination.isNullOrBlank()) {
            pm.getLaunchIntentForPackage(packageName) ?: return null
        } else {
            // The deep link is pinned to the package, so the chooser never asks which app opens it.
            Intent(Intent.ACTION_VIEW, Uri.parse(NavigationDestination.destinationUri(app, destination)))
                .setPackage(packageName)
        }
        // Callers start it from the application context or from the service, outside any task.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Rota pra Casa ([HandlebarPrefs.home]) no app escolhido ([NavAppPrefs.app]). O Android só
     * deixa abrir uma tela com o app em segundo plano se há sobreposição liberada ou uma moto
     * associada; senão, só fica o motivo no log.
     */
    fun home(ctx: Context, log: (String) -> Unit) {
        val destination = HandlebarPrefs.home(ctx)
        if (destination == null) {
            log("[BTN] navigate home: no home destination saved")
            return
        }
        val reason = NavigationDestination.blockReason(
            screenOpen = screenOpen(),
            canOverlay = try { Settings.canDrawOverlays(ctx) } catch (_: Exception) { false },
            bikeAssociated = bikeAssociated(ctx),
        )
        if (reason != null) {
            log("[BTN] navigate home: not opened, $reason")
            return
        }
        val app = NavAppPrefs.app(ctx)
        val open = intent(ctx.packageManager, app, destination)
        if (open == null) {
            log("[BTN] navigate home: no way to open ${NavAppPrefs.name(app)}")
            return
        }
        try {
            ctx.startActivity(open)
            log("[BTN] navigate home: route opened in ${NavAppPrefs.name(app)}")
        } catch (e: Exception) {
            log("[BTN] navigate home: could not open ${NavAppPrefs.name(app)}: $e")
        }
    }

    /** O app está em primeiro plano (a tela aberta)? */
    private fun screenOpen(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** O app só associa a moto no Companion Device Manager: qualquer associação é ela. */
    @Suppress("DEPRECATION")
    private fun bikeAssociated(ctx: Context): Boolean = try {
        ctx.getSystemService(CompanionDeviceManager::class.java)?.associations?.isNotEmpty() == true
    } catch (_: Exception) {
        false
    }
}
