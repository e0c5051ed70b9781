package br.com.albeto.handlebar

import android.content.Context
import android.content.SharedPreferences
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.PrefSeeding
import br.com.albeto.projection.SeedResult
import br.com.albeto.projection.SeedStore

object HandlebarPrefs {
    private const val FILE = "albeto_handlebar"
    private const val KEY_MODE = "mode"
    private const val KEY_BLOCK_AUTOPLAY = "block_autoplay"
    private const val KEY_SEEN = "seen"
    private const val KEY_HOME = "home"

    // Defaults de tester: modo música e bloqueio de autoplay ligado,
    // gravados só se ainda não existirem.
    @JvmStatic
    fun seedTesterDefaults(store: SeedStore): SeedResult = PrefSeeding.seedIfAbsent(
        store,
        FILE,
        linkedMapOf(
            KEY_MODE to HandlebarMode.MUSIC.id,
            KEY_BLOCK_AUTOPLAY to true,
        ),
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Ação padrão de um gesto. */
    @JvmStatic
    fun defaultAction(gesture: HandlebarGesture): HandlebarAction = gesture.defaultAction

    /** Ação salva pro gesto; o default se não houver ou se estiver ilegível. */
    @JvmStatic
    fun action(ctx: Context, gesture: HandlebarGesture): HandlebarAction =
        try {
            // A missing key reaches savedAction as null. Any exception thrown while reading or
            // mapping falls back to the gesture's default.
            HandlebarMap.savedAction(
                gesture,
                prefs(ctx).getString(PREFIX_ACTION + gesture.name, null),
                defaultAction(gesture),
            )
        } catch (e: Exception) {
            warn("unreadable map for ${gesture.name}, using the default: $e")
            defaultAction(gesture)
        }

    /** Grava a escolha. Um valor tratado como default é APAGADO (não salvo),
     *  então o default fica implícito. */
    @JvmStatic
    fun setAction(ctx: Context, gesture: HandlebarGesture, action: HandlebarAction) {
        val editor = prefs(ctx).edit()
        // A default-equivalent choice is removed, not stored. Gestures left unsaved then follow
        // any later change to defaultAction.
        if (HandlebarMap.storeAsDefault(gesture, action, defaultAction(gesture))) {
            editor.remove(PREFIX_ACTION + gesture.name)
        } else {
            editor.putString(PREFIX_ACTION + gesture.name, action.name)
        }
        editor.apply()
    }

    /** Apaga o mapa inteiro: todos os gestos voltam ao default. */
    @JvmStatic
    fun restoreDefaults(ctx: Context) {
        val editor = prefs(ctx).edit()
        // Only the action keys are cleared. Mode, home, seen gestures and the autoplay toggle are
        // kept.
        for (gesture in HandlebarGesture.values()) editor.remove(PREFIX_ACTION + gesture.name)
        editor.apply()
    }

    /** Endereço de casa salvo. `null` = não configurado. */
    @JvmStatic
    fun home(ctx: Context): String? =
        prefs(ctx).getString(KEY_HOME, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Grava aparado (ou limpa, se vazio). */
    @JvmStatic
    fun setHome(ctx: Context, destination: String?) {
        // A null or whitespace-only value clears the key; for example, "  casa " is stored as
        // "casa".
        val value = destination?.trim().orEmpty()
        val editor = prefs(ctx).edit()
        if (value.isEmpty()) editor.remove(KEY_HOME) else editor.putString(KEY_HOME, value)
        editor.apply()
    }

    /** Modo do controle no guidão. Default [HandlebarMode.DEFAULT]. */
    @JvmStatic
    fun mode(ctx: Context): HandlebarMode =
        try {
            // fromId receives null when the mode was never saved. Any exception falls back to
            // DEFAULT.
            HandlebarMode.fromId(prefs(ctx).getString(KEY_MODE, null))
        } catch (e: Exception) {
            warn("unreadable handlebar mode, using the default: $e")
            HandlebarMode.DEFAULT
        }

    @JvmStatic
    fun setMode(ctx: Context, mode: HandlebarMode) =
        prefs(ctx).edit().putString(KEY_MODE, mode.id).apply()

    /** Toggle "Bloquear autoplay". Default ON. */
    @JvmStatic
    fun blockAutoplay(ctx: Context): Boolean =
        try {
            // SharedPreferences throws ClassCastException when the key holds a non-boolean, so
            // that case also reads as on.
            prefs(ctx).getBoolean(KEY_BLOCK_AUTOPLAY, true)
        } catch (e: Exception) {
            warn("unreadable autoplay block setting, using the default (on): $e")
            true
        }

    @JvmStatic
    fun setBlockAutoplay(ctx: Context, block: Boolean) =
        prefs(ctx).edit().putBoolean(KEY_BLOCK_AUTOPLAY, block).apply()

    /**
     * Action keys are this prefix plus the enum constant name. Renaming a gesture constant orphans
     * its saved choice, which then reads as the default.
     */
    private const val PREFIX_ACTION = "action."

    /** Gestos já vistos; nomes desconhecidos são ignorados. */
    @JvmStatic
    fun seen(ctx: Context): Set<HandlebarGesture> =
        prefs(ctx).getStringSet(KEY_SEEN, emptySet()).orEmpty()
            .mapNotNull { HandlebarMap.gestureFromName(it) }
            .toSet()

    @JvmStatic
    fun markSeen(ctx: Context, gesture: HandlebarGesture) {
        // The set returned by getStringSet must not be modified; `current + gesture.name` builds a
        // new set instead.
        val current = prefs(ctx).getStringSet(KEY_SEEN, emptySet()).orEmpty()
        // An already-seen gesture causes no write.
        if (gesture.name in current) return
        prefs(ctx).edit().putStringSet(KEY_SEEN, current + gesture.name).apply()
    }

    private fun warn(msg: String) = DashLogWriter.log("[HANDLEBAR] $msg", true)
}
