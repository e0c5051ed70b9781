package br.com.albeto.media

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.provider.Settings

import kotlin.jvm.JvmStatic

/**
 * Mirror da música que está rodando no celular: o app externo escolhido como player
 * vira a faixa mostrada no dash.
 *
 * A fonte é o [MediaSessionManager] — sessões de mídia ativas — lidas com o componente
 * [LISTENER_CLASS], que precisa ter o acesso a notificações concedido.
 *
 * Sem permissão, [start] não tem efeito e nada trava: as falhas da camada de mídia só
 * vão pro log.
 */
class MediaMirror(
    private val context: Context,
    private val log: (String) -> Unit,
    private val handler: Handler,
    /** A faixa mudou. */
    private val onChanged: () -> Unit,
    /**
     * Segura o ÚLTIMO player externo mesmo depois que a música pausa, em vez de cair de
     * volta no genérico na primeira pausa.
     */
    private val sticky: Boolean = false,
) {
    private val manager by lazy {
        context.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
    }

    private val listenerComponent by lazy {
        ComponentName(context.packageName, LISTENER_CLASS)
    }

    private var started = false
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null

    /** A sessão da faixa VISÍVEL (a do player externo escolhido), se houver. */
    private var tracked: MediaController? = null
    private var controllerCallback: MediaController.Callback? = null

    /** Estado de play de cada sessão externa, por TOKEN (não por package). */
    private val watch by lazy { MediaSessionWatch<MediaSession.Token>(context.packageName) }
    private val watchers = HashMap<MediaSession.Token, Pair<MediaController, MediaController.Callback>>()

    /** A faixa externa espelhada, ou null = nenhuma. */
    @Volatile
    private var mirrored: MediaMetadata? = null

    fun metadata(): MediaMetadata? = mirrored

    /** A sessão atual do player externo — pra mandar PLAY/PAUSE etc. Null = ninguém. */
    fun controller(): MediaController? = tracked

    /** Estado de play da faixa espelhada, se o player entregar um. */
    fun playbackState(): PlaybackState? = try {
        // The controller can throw once its session is gone; that reads as no state.
        tracked?.playbackState
    } catch (_: Exception) {
        null
    }

    fun start() {
        if (started) return
        if (!isAllowed(context)) {
            // Não-fatal proposital: sem a permissão o mirror só não liga.
            log("[MEDIA] mirror off — notification access not granted; dash shows the generic SK Rider player")
            return
        }
        // Set before registering, so the listener's posted check already passes for the first
        // event.
        started = true
        try {
            val listener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
                handler.post {
                    // Listener já removido? Não põe callback novo numa sessão que não vamos soltar.
                    if (started) rechoose(controllers ?: emptyList())
                }
            }
            manager.addOnActiveSessionsChangedListener(listener, listenerComponent)
            sessionsListener = listener
            rechoose(activeControllers())
            log("[MEDIA] mirror on — showing the track playing on the phone")
        } catch (e: Exception) {
            log("[MEDIA] mirror could not start: $e")
        }
    }

    fun stop() {
        started = false
        // Removal errors are swallowed so stop always goes on to release the callbacks.
        sessionsListener?.let { try { manager.removeOnActiveSessionsChangedListener(it) } catch (_: Exception) {} }
        sessionsListener = null
        for (token in watch.clear()) unwatch(token)
        untrack()
        mirrored = null
    }

    private fun activeControllers(): List<MediaController> = try {
        // Any failure, including a `SecurityException` once notification access is revoked,
        // becomes an empty list, which rechoose treats as no external player.
        manager.getActiveSessions(listenerComponent)!!
    } catch (e: Exception) {
        log("[MEDIA] could not read the active sessions: $e")
        emptyList()
    }

    private fun rechoose(controllers: List<MediaController>) {
        syncWatchers(controllers)

        // Um candidato por SESSÃO. A posição na lista vira o "mais recente": a primeira
        // sessão recebe o maior valor e serve de desempate.
        val candidates = controllers.mapIndexed { i, c ->
            MediaCandidate(c.packageName, isPlaying(c.playbackState), (controllers.size - i).toLong())
        }
        val picked = if (sticky) {
            // Com sticky, um player pausado que já estava na tela continua valendo.
            MediaMirrorChooser.pickSticky(candidates, context.packageName, tracked?.packageName)
        } else {
            // Sem sticky, só vale o player externo que está tocando.
            MediaMirrorChooser.pick(candidates, context.packageName)
        }
        val winner = picked
            // Sessão tocando do player escolhido; com sticky, senão qualquer sessão dele.
            ?.let {
                // Candidates carry only the package, so the winner is mapped back to a controller
                // by package; the first match in list order is the most recent session.
                controllers.firstOrNull { c -> c.packageName == it.packageName && isPlaying(c.playbackState) }
                    ?: (if (sticky) controllers.firstOrNull { c -> c.packageName == it.packageName } else null)
                    // Escolhido mas sem sessão aproveitável: fica tudo como está.
                    ?: return
            }
            ?: run {
                // Only notifies when something was shown, so repeated rechooses with no external
                // player don't fire onChanged each time.
                if (tracked != null) {
                    log("[MEDIA] no external player — back to the generic SK Rider player")
                    untrack()
                    mirrored = null
                    onChanged()
                }
                return
            }

        // Mesmo player já acompanhado? Só atualiza a faixa, sem re-registrar callback.
        if (tracked?.sessionToken == winner.sessionToken) {
            // Same session token, possibly with a new track or play state; the existing callback
            // stays registered.
            updateMetadata(winner)
            return
        }

        // The old callback must be unregistered first, or the previous session keeps posting
        // rechooses and metadata updates.
        untrack()
        tracked = winner
        val cb = object : MediaController.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                // Reads `tracked` when the post runs, not the controller this callback belongs to,
                // so a late event after a switch refreshes the current session.
                handler.post { tracked?.let { updateMetadata(it) } }
            }

            override fun onPlaybackStateChanged(state: PlaybackState?) {
                // A faixa acompanhada parou de tocar: re-escolhe.
                if (!isPlaying(state)) handler.post { if (started) rechoose(activeControllers()) }
                // Com sticky a faixa continua na tela, então avisa da mudança de play/pause.
                if (sticky) handler.post { onChanged() }
            }

            override fun onSessionDestroyed() {
                // O player fechou: re-escolhe (vai cair no próximo ou no genérico).
                handler.post { if (started) rechoose(activeControllers()) }
            }
        }
        controllerCallback = cb
        try {
            winner.registerCallback(cb, handler)
        } catch (e: Exception) {
            log("[MEDIA] could not follow ${winner.packageName}: $e")
        }
        // Runs even if registration failed, so the track still appears once, just without live
        // updates.
        updateMetadata(winner)
        log("[MEDIA] mirroring ${winner.packageName}")
    }

    // -----------------------------------------------------------------------------------
    // Acompanha o play/pause de QUALQUER player, parado ou tocando.
    // -----------------------------------------------------------------------------------

    private fun syncWatchers(controllers: List<MediaController>) {
        // Registration below needs the controller for each token the watch reports as added.
        val byToken = controllers.associateBy { it.sessionToken }
        val change = watch.sync(controllers.map { c ->
            WatchedSession(c.sessionToken, MediaCandidate(c.packageName, isPlaying(c.playbackState), 0))
        })
        change.removed.forEach { unwatch(it) }
        for (token in change.added) {
            val c = byToken[token] ?: continue
            val cb = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) {
                    // Events already queued when stop ran are dropped, so no callback is
                    // registered on a session that won't be released.
                    if (!started) return
                    // Only a real playing/not-playing flip rechooses; repeated states with the
                    // same flag are ignored.
                    if (watch.onPlayState(token, isPlaying(state))) rechoose(activeControllers())
                }
            }
            try {
                c.registerCallback(cb, handler)
                // Stored only after registration succeeds; a token missing here makes unwatch a
                // no-op.
                watchers[token] = c to cb
            } catch (e: Exception) {
                log("[MEDIA] could not follow ${c.packageName}: $e")
            }
        }
    }

    private fun unwatch(token: MediaSession.Token) {
        val pair = watchers.remove(token) ?: return
        try {
            pair.first.unregisterCallback(pair.second)
        } catch (_: Exception) {
        }
    }

    private fun updateMetadata(c: MediaController) {
        mirrored = try {
            c.metadata
        } catch (_: Exception) {
            null
        }
        onChanged()
    }

    private fun untrack() {
        val prev = tracked
        val cb = controllerCallback
        if (prev != null && cb != null) {
            try {
                prev.unregisterCallback(cb)
            } catch (_: Exception) {
            }
        }
        tracked = null
        controllerCallback = null
    }

    private fun isPlaying(s: PlaybackState?) =
        s?.state == PlaybackState.STATE_PLAYING

    companion object {
        const val LISTENER_CLASS = "br.com.albeto.app.media.MediaNotificationListener"

        /**
         * O app tá na lista de "acesso a notificações" do sistema?
         *
         * Lê a setting `enabled_notification_listeners` direto.
         */
        @JvmStatic
        fun isAllowed(context: Context): Boolean {
            val enabled = try {
                Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            } catch (_: Exception) {
                null
            } ?: return false
            // The setting lists flattened component names separated by ':'; any listener from this
            // package counts, and malformed entries unflatten to null and are skipped.
            return enabled.split(":").any {
                val cn = ComponentName.unflattenFromString(it)
                cn?.packageName == context.packageName
            }
        }
    }
}
