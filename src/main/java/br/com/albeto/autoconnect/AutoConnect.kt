package br.com.albeto.autoconnect

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.riding.RideService
import br.com.albeto.wifi.BikeWifiRules
import java.util.regex.Pattern

/**
 * Conexão automática do painel pela presença Bluetooth da moto.
 *
 * Como funciona:
 * - O serviço de Companion Device observa a presença Bluetooth da moto
 *   escolhida (nome no padrão [NAME_PATTERN]); o app recebe bikeAppeared()
 *   e bikeGone().
 * - bikeAppeared() inicia a projeção (AndroidAutoService) e, se "Gravar
 *   corrida" estiver marcado, a gravação (RideService, origem "auto").
 * - Quando a moto SOME, a projeção encerra depois de [GRACE_MS] e a corrida
 *   automática tem o fim agendado para o mesmo prazo (reaparecer cancela).
 * - O botão Parar da notificação encerra na hora (stopNow).
 */
object AutoConnect {

    /** Janela de tolerância depois que a moto some: 300000 ms = 5 min. */
    const val GRACE_MS = 300_000L

    private const val PREFS = "albeto_autoconnect"
    private const val K_NAME = "name"
    private const val K_ADDRESS = "address"
    private const val K_ID = "associationId"
    private const val K_ENABLED = "enabled"
    private const val K_RECORD = "recordRide"
    private const val CHANNEL = "albeto_autoconnect"
    private const val NOTIF_ID = 31
    const val ACTION_STOP = "br.com.albeto.autoconnect.action.STOP"

    private const val TAG = "AlbeTo"

    /** Padrão do nome Bluetooth da moto: prefixo do painel padrão seguido de
     * qualquer coisa, sem diferenciar maiúsculas. A precisão vem do endereço
     * fixado no pareamento. */
    val NAME_PATTERN: Pattern = Pattern.compile(
        Pattern.quote(BikeWifiRules.defaultDash.bluetoothNamePrefix) + ".*",
        Pattern.CASE_INSENSITIVE
    )

    private val main = Handler(Looper.getMainLooper())

    /* Indica se a projeção em curso foi iniciada pela conexão automática. */
    @Volatile
    private var projectionByAuto = false

    @JvmStatic
    fun projectionStartedByAuto(): Boolean = projectionByAuto && AndroidAutoService.running

    @JvmStatic
    fun autoStartedBikeName(ctx: Context): String? = if (projectionByAuto) bikeName(ctx) else null

    @JvmStatic
    fun projectionEnded() {
        projectionByAuto = false
    }

    /* Contexto da aplicação, guardado na primeira chamada a remember(). */
    @Volatile
    private var appCtx: Context? = null

    /** Grava no log do painel (listener do AndroidAutoService e arquivo). */
    @JvmStatic
    fun log(msg: String) {
        val line = "[AUTO] $msg"
        try {
            // A failing listener must not prevent the file log line below.
            AndroidAutoService.onLog?.invoke(line)
        } catch (_: Exception) {
        }
        DashLogWriter.log(line)
    }

    private fun remember(ctx: Context) {
        // The first context kept wins. stopProjection runs with no context of its own and relies
        // on it.
        if (appCtx == null) appCtx = ctx.applicationContext
        DashLogWriter.init(ctx)
    }

    private val pending: PendingAssociation<AssociationCallback> =
        PendingAssociation { it.failed("cancelled") }
    private val stopProjection = Runnable {
        // Só a projeção é encerrada aqui, depois da janela; a corrida tem o
        // próprio agendamento (veja bikeGone).
        if (projectionByAuto && AndroidAutoService.running) {
            log("bike gone for 5 min: stopping projection")
            try {
                // With no stored context the Runnable returns here and skips the flag reset and
                // the notification cancel below.
                AndroidAutoService.stop(appCtx ?: return@Runnable)
            } catch (_: Exception) {
            }
        }
        // Cleared even when the projection had already stopped, so a later bikeGone schedules
        // nothing.
        projectionByAuto = false
        appCtx?.let { cancelNotification(it) }
    }

    interface AssociationCallback {
        /** Abrir este chooser e devolver o resultado para onActivityResult. */
        fun pending(sender: IntentSender)

        /** Pareamento concluído: nome e MAC do painel. */
        fun created(name: String, address: String)

        /** Cancelado/falhou. */
        fun failed(code: String)
    }

    /* ------------------------------------------------------------------------
     * Configuração
     * ---------------------------------------------------------------------- */

    @JvmStatic
    fun isSupported(ctx: Context): Boolean = try {
        ctx.packageManager.hasSystemFeature("android.software.companion_device_setup")
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(K_ENABLED, false)

    /**
     * Recording defaults to on; the feature itself (K_ENABLED) defaults to off.
     */
    @JvmStatic
    fun recordsRide(ctx: Context): Boolean = prefs(ctx).getBoolean(K_RECORD, true)

    @JvmStatic
    fun bikeName(ctx: Context): String? = prefs(ctx).getString(K_NAME, null)

    @JvmStatic
    fun bikeAddress(ctx: Context): String? = prefs(ctx).getString(K_ADDRESS, null)

    /**
     * -1 means no association ID is known.
     */
    @JvmStatic
    fun associationId(ctx: Context): Int = prefs(ctx).getInt(K_ID, -1)

    @JvmStatic
    fun set(ctx: Context, enabled: Boolean?, recordRide: Boolean?) {
        remember(ctx)
        prefs(ctx).edit().apply {
            // A null argument leaves that setting untouched. Observation is re-applied only when
            // enabled was passed.
            if (enabled != null) putBoolean(K_ENABLED, enabled)
            if (recordRide != null) putBoolean(K_RECORD, recordRide)
        }.apply()
        log("set enabled=${enabled ?: "-"} recordRide=${recordRide ?: "-"}")
        if (enabled != null) applyObservation(ctx)
    }

    /** O usuário pode desfazer o pareamento nas Configurações do aparelho:
     * se a associação salva não existe mais no sistema, limpa a configuração. */
    @JvmStatic
    fun checkAssociation(ctx: Context) {
        val address = bikeAddress(ctx) ?: return
        val cdm = cdm(ctx) ?: return
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                val id = associationId(ctx)
                // Either the stored ID or the stored MAC counts as a match. A save with id = -1
                // therefore still matches by address.
                val exists = cdm.myAssociations.any {
                    it.id == id ||
                        it.deviceMacAddress?.toString().equals(address, ignoreCase = true)
                }
                if (exists) return
            } else {
                @Suppress("DEPRECATION")
                if (cdm.associations.any { it.equals(address, ignoreCase = true) }) return
            }
        } catch (e: Exception) {
            return // serviço indisponível: não apaga a configuração à toa
        }
        log("association of $address no longer exists in the system; clearing")
        // Clearing also turns the feature off, so no further presence events are acted on.
        prefs(ctx).edit()
            .remove(K_NAME).remove(K_ADDRESS).remove(K_ID)
            .putBoolean(K_ENABLED, false)
            .apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun cdm(ctx: Context): CompanionDeviceManager? = try {
        ctx.getSystemService(CompanionDeviceManager::class.java)
    } catch (e: Exception) {
        null
    }

    private fun adapter(ctx: Context): BluetoothAdapter? = try {
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    } catch (e: Exception) {
        null
    }

    /** Moto já pareada via Bluetooth nas Configurações.
     * null = não pareada/sem permissão. */
    @SuppressLint("MissingPermission")
    private fun pairedBike(ctx: Context): BluetoothDevice? = try {
        // Picks the first bonded device whose name matches. Devices whose name cannot be read
        // (SecurityException) are skipped, so without permission this yields null.
        adapter(ctx)?.bondedDevices?.firstOrNull { device ->
            val name = try {
                device.name
            } catch (_: SecurityException) {
                null
            }
            name != null && NAME_PATTERN.matcher(name).matches()
        }
    } catch (e: Exception) {
        null
    }

    /* ------------------------------------------------------------------------
     * Pareamento (selection dialog nativo)
     * ---------------------------------------------------------------------- */

    /**
     * Dispara o selection dialog do sistema. Assíncrono: o resultado chega
     * pelos callbacks do CDM.
     */
    @JvmStatic
    fun associate(activity: Activity, cb: AssociationCallback) {
        val app = activity.applicationContext
        remember(app)
        // `!= true` also covers a missing adapter (null).
        if (adapter(app)?.isEnabled != true) {
            log("associate: Bluetooth missing or off")
            cb.failed("no_bluetooth")
            return
        }
        val cdm = cdm(app)
        if (cdm == null || !isSupported(app)) {
            log("associate: CompanionDeviceManager unavailable")
            cb.failed("failed")
            return
        }
        // Registered before associate() so that callbacks firing early already find the entry.
        pending.begin(cb)

        val filter = BluetoothDeviceFilter.Builder()
            .setNamePattern(NAME_PATTERN)
        // Moto já pareada nas Configurações: filtra também pelo endereço.
        val paired = pairedBike(app)
        val singleDevice: Boolean
        if (paired != null) {
            filter.setAddress(paired.address)
            // singleDevice is true only together with the address filter. With only the name
            // filter it stays false.
            singleDevice = true
            log("associate: paired bike ${paired.address}; filter by address")
        } else {
            // Não pareada: filtra só pelo nome; singleDevice só com filtro
            // de endereço.
            singleDevice = false
            log("associate: paired bike not found (or no BLUETOOTH_CONNECT); filter by name ${NAME_PATTERN.pattern()}")
        }
        val request = AssociationRequest.Builder()
            .addDeviceFilter(filter.build())
            .setSingleDevice(singleDevice)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // The executor runs each callback directly on whatever thread the CDM delivers it
                // on. That is why deliverPending and fail hop to the main handler before touching
                // the callback.
                cdm.associate(request, { r -> r.run() }, object : CompanionDeviceManager.Callback() {
                    override fun onAssociationPending(sender: IntentSender) {
                        deliverPending(sender)
                    }

                    override fun onAssociationCreated(info: AssociationInfo) {
                        complete(app, info)
                    }

                    override fun onFailure(error: CharSequence?) {
                        fail("onFailure: $error")
                    }
                })
            } else {
                @Suppress("DEPRECATION")
                cdm.associate(request, object : CompanionDeviceManager.Callback() {
                    @Deprecated("API < 33")
                    override fun onDeviceFound(chooserLauncher: IntentSender) {
                        deliverPending(chooserLauncher)
                    }

                    override fun onFailure(error: CharSequence?) {
                        fail("onFailure: $error")
                    }
                }, main)
            }
        } catch (e: Exception) {
            log("associate: exception $e")
            // failed is delivered only when takeIf(cb) returns true, so it cannot be reported
            // twice for the same attempt.
            if (pending.takeIf(cb)) {
                cb.failed("failed")
            }
        }
    }

    /** Entrega o chooser ao callback pendente, na thread principal. */
    private fun deliverPending(sender: IntentSender) {
        // peek, not take: the attempt stays pending while the chooser is open, so the later
        // onActivityResult or onAssociationCreated can still resolve it.
        val entry = pending.peek() ?: return
        main.post {
            try {
                entry.pending(sender)
            } catch (e: Exception) {
                log("associate: launch chooser: $e")
                if (pending.takeIf(entry)) {
                    try {
                        entry.failed("failed")
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /** Encerra a tentativa pendente: só o primeiro fail entrega o failed. */
    private fun fail(reason: String, code: String = "cancelled") {
        log("associate: $reason")
        val entry = pending.take() ?: return
        main.post {
            try {
                entry.failed(code)
            } catch (_: Exception) {
            }
        }
    }

    /** Falha fora do caminho do CDM (ex.: exceção na tela). */
    @JvmStatic
    fun failPending(reason: String) = fail(reason, code = "failed")

    /** Retorno do chooser (API 33+: vem o AssociationInfo). */
    @JvmStatic
    fun onActivityResult(ctx: Context, ok: Boolean, data: Intent?) {
        remember(ctx)
        // Results that arrive when no attempt is pending are ignored, e.g. after
        // onAssociationCreated already saved it.
        if (!pending.isPending) return
        if (!ok) {
            fail("chooser cancelled")
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                val info = data?.getParcelableExtra(
                    CompanionDeviceManager.EXTRA_ASSOCIATION,
                    AssociationInfo::class.java
                )
                if (info != null) {
                    complete(ctx, info)
                    return
                }
            }
            // Reached on API 33+ too when the result carries no AssociationInfo.
            val device: Parcelable? = data?.getParcelableExtra(
                CompanionDeviceManager.EXTRA_DEVICE
            )
            if (device is BluetoothDevice) {
                val name = try {
                    device.name
                } catch (_: SecurityException) {
                    null
                }
                // Only the device is known here, so no association ID is stored (-1).
                // checkAssociation then matches this bike by MAC alone.
                save(ctx, name, device.address, id = -1)
            } else if (Build.VERSION.SDK_INT >= 33) {
                // Pode vir a callback do onAssociationCreated um tick depois.
                main.postDelayed({ if (pending.isPending) fail("result without association") }, 3000)
            } else {
                fail("result without device")
            }
        } catch (e: Exception) {
            fail("result: exception $e", code = "failed")
        }
    }

    private fun complete(ctx: Context, info: AssociationInfo) {
        // AssociationInfo fields are read only on API 33+. Below that this returns without
        // failing, and the attempt stays pending.
        if (Build.VERSION.SDK_INT < 33) return
        // The MAC is stored uppercase. Comparisons elsewhere use ignoreCase anyway, so mixed-case
        // input from either extra matches.
        val mac = info.deviceMacAddress?.toString()?.uppercase()
        if (mac == null) {
            fail("association without address")
            return
        }
        // Usa o nome exibido pelo CDM; senão lê o nome Bluetooth.
        val name = info.displayName?.toString() ?: bluetoothName(ctx, mac)
        save(ctx, name, mac, info.id)
    }

    @SuppressLint("MissingPermission")
    private fun bluetoothName(ctx: Context, mac: String): String? = try {
        adapter(ctx)?.getRemoteDevice(mac)?.name
    } catch (e: Exception) {
        null
    }

    private fun save(ctx: Context, readName: String?, address: String, id: Int) {
        // Escolher a moto já liga o recurso (enabled) e a observação.
        val entry = pending.take()
        val mac = address.uppercase()
        // A blank or unreadable name (no BLUETOOTH_CONNECT) falls back to a fixed label, so K_NAME
        // is never stored empty.
        val name = if (readName.isNullOrBlank()) "CFMOTO" else readName
        // Substituir desfaz a associação anterior para não acumular IDs
        // velhos no CDM (que escutariam uma moto antiga à toa).
        val oldId = associationId(ctx)
        val oldAddress = bikeAddress(ctx)
        cdm(ctx)?.let { cdm ->
            try {
                // The old association is removed only when it differs from the new one: by ID on
                // API 33+, by address below. Picking the same bike again keeps its association.
                if (Build.VERSION.SDK_INT >= 33 && oldId >= 0 && oldId != id) {
                    cdm.disassociate(oldId)
                } else if (Build.VERSION.SDK_INT < 33 && oldAddress != null &&
                    !oldAddress.equals(mac, ignoreCase = true)
                ) {
                    @Suppress("DEPRECATION")
                    cdm.disassociate(oldAddress)
                }
            } catch (_: Exception) {
            }
        }
        prefs(ctx).edit()
            .putString(K_NAME, name)
            .putString(K_ADDRESS, mac)
            .putInt(K_ID, id)
            .putBoolean(K_ENABLED, true)
            .apply()
        log("associated: $name $mac (id=$id)")
        applyObservation(ctx)
        // created is posted to the main thread after the preferences write has been queued.
        main.post {
            if (entry != null) {
                try {
                    entry.created(name, mac)
                } catch (_: Exception) {
                }
            }
        }
    }

    /* ------------------------------------------------------------------------
     * Esquecer
     * ---------------------------------------------------------------------- */

    @JvmStatic
    fun disassociate(ctx: Context) {
        remember(ctx)
        val address = bikeAddress(ctx)
        val id = associationId(ctx)
        // Without a stored address nothing is sent to the CDM, but the preferences are still
        // cleared.
        if (address != null) cdm(ctx)?.let { cdm ->
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    cdm.stopObservingDevicePresence(address)
                } catch (_: Exception) {
                }
            }
            try {
                // On API 33+ the stored ID is preferred. Without one (-1), or below 33, the
                // address is used.
                if (Build.VERSION.SDK_INT >= 33 && id >= 0) cdm.disassociate(id)
                else {
                    @Suppress("DEPRECATION")
                    cdm.disassociate(address)
                }
            } catch (e: Exception) {
                log("disassociate: $e")
            }
        }
        prefs(ctx).edit()
            .remove(K_NAME).remove(K_ADDRESS).remove(K_ID)
            .putBoolean(K_ENABLED, false)
            .apply()
        // Only the pending projection stop is cancelled here; a ride finish already scheduled in
        // RideService stays.
        main.removeCallbacks(stopProjection)
        cancelNotification(ctx)
        log("disassociated ${address ?: "(none)"}")
    }

    /* ------------------------------------------------------------------------
     * Observação de presença (CDM)
     * ---------------------------------------------------------------------- */

    @JvmStatic
    fun applyObservation(ctx: Context) {
        val address = bikeAddress(ctx) ?: return
        // Below API 31 nothing is registered here. bikeAppeared/bikeGone must be driven by another
        // source.
        if (Build.VERSION.SDK_INT < 31) {
            // API < 31: sem presença do sistema no CDM.
            log("API ${Build.VERSION.SDK_INT}: no CDM presence, using Bluetooth ACL")
            return
        }
        val cdm = cdm(ctx) ?: return
        try {
            if (isEnabled(ctx)) {
                cdm.startObservingDevicePresence(address)
                log("observing presence of $address")
            } else {
                cdm.stopObservingDevicePresence(address)
                log("stopped observing $address")
            }
        } catch (e: Exception) {
            log("observing presence failed: $e")
        }
    }

    /**
     * Moto apareceu.
     * Idempotente: se já está gravando/projetando, não recomeça.
     */
    @JvmStatic
    fun bikeAppeared(ctx: Context, address: String?, source: String) {
        remember(ctx)
        val target = bikeAddress(ctx) ?: return
        // A null address (source without one) is accepted. Events for any other address are
        // ignored.
        if (address != null && !target.equals(address, ignoreCase = true)) return
        log("bike appeared ($source)")
        if (!isEnabled(ctx)) {
            log("automatic connection off: nothing to do")
            return
        }
        // Voltou durante a janela: cancela qualquer contagem regressiva.
        main.removeCallbacks(stopProjection)
        try {
            RideService.cancelScheduledFinish()
        } catch (e: Exception) {
            log("cancelFinish: $e")
        }

        // A projection already running keeps projectionByAuto unchanged. One not started here is
        // therefore never stopped by bikeGone.
        if (AndroidAutoService.running) {
            log("projection already running")
        } else {
            try {
                // The flag is raised before start() so that projectionStartedByAuto() is already
                // true as soon as the service reports running. It is lowered again only if start()
                // throws.
                projectionByAuto = true
                AndroidAutoService.start(ctx.applicationContext)
                log("projection started")
            } catch (e: Exception) {
                projectionByAuto = false // a projeção nem começou: não derruba depois
                log("could not start projection: $e")
            }
        }
        // "Gravar corrida" liga por padrão; o switch pode desligar.
        if (recordsRide(ctx)) {
            try {
                if (RideService.active) {
                    log("ride already recording (origin=${RideService.origin()})")
                } else {
                    RideService.start(ctx.applicationContext, "auto")
                    log("ride recording started")
                }
            } catch (e: Exception) {
                log("could not start recording: $e")
            }
        }
        // Shown even when the projection or recording failed to start.
        showNotification(ctx, "Moto ligada — painel conectando")
    }

    /** Moto sumiu: começa a contagem de desligamento automático. */
    @JvmStatic
    fun bikeGone(ctx: Context, address: String?, source: String) {
        remember(ctx)
        val target = bikeAddress(ctx) ?: return
        if (address != null && !target.equals(address, ignoreCase = true)) return
        log("bike gone ($source)")
        // Corrida iniciada automaticamente: agenda o fim para depois da janela.
        try {
            // Only rides with origin "auto" get a scheduled finish, e.g. 300000 ms / 60000 = 5
            // min. Rides started another way are left alone.
            if (RideService.origin() == "auto") {
                RideService.scheduleFinish(ctx.applicationContext, GRACE_MS)
                log("ride finish scheduled in ${GRACE_MS / 60_000} min")
            }
        } catch (e: Exception) {
            log("scheduleFinish: $e")
        }
        // Removing first makes a repeated bikeGone restart the full window instead of queuing a
        // second stop.
        if (projectionByAuto) {
            main.removeCallbacks(stopProjection)
            main.postDelayed(stopProjection, GRACE_MS)
        }
    }

    /** Botão Parar da notificação: para na hora a projeção e a corrida automática. */
    @JvmStatic
    fun stopNow(ctx: Context) {
        remember(ctx)
        log("Stop tapped in the notification")
        main.removeCallbacks(stopProjection)
        // Cleared before stopping so projectionStartedByAuto() reads false right away.
        projectionByAuto = false
        try {
            AndroidAutoService.stop(ctx.applicationContext)
        } catch (_: Exception) {
        }
        try {
            // Only an automatic ride is finished; other rides keep recording.
            if (RideService.origin() == "auto") {
                RideService.finish(ctx.applicationContext)
            }
        } catch (e: Exception) {
            log("finish ride: $e")
        }
        cancelNotification(ctx)
    }

    /* ------------------------------------------------------------------------
     * Notificação de status
     * ---------------------------------------------------------------------- */

    private fun showNotification(ctx: Context, text: String) {
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // On API 33+ nothing is posted while notifications are disabled for the app.
            if (Build.VERSION.SDK_INT >= 33 && !nm.areNotificationsEnabled()) return
            // Creating an existing channel again only updates its name and description, so
            // repeating this on every call is harmless.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Conexão automática",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call.
            val stopPi = PendingIntent.getBroadcast(
                ctx, 0,
                Intent(ctx, AutoStopReceiver::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val openPi = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?.let {
                    PendingIntent.getActivity(
                        ctx, 0, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }
            val builder = Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(bikeName(ctx) ?: "SK Rider")
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
            if (openPi != null) builder.setContentIntent(openPi)
            builder.addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(ctx, android.R.drawable.ic_menu_close_clear_cancel),
                    "Parar",
                    stopPi
                ).build()
            )
            // The fixed NOTIF_ID replaces any earlier status notification; cancelNotification
            // removes the same ID.
            nm.notify(NOTIF_ID, builder.build())
        } catch (e: Exception) {
            log("notification: $e")
        }
    }

    private fun cancelNotification(ctx: Context) {
        try {
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
        } catch (_: Exception) {
        }
    }
}
