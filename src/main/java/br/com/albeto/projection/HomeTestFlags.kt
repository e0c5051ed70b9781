package br.com.albeto.projection

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File

/**
 * Flags de teste lidas como arquivos no filesDir do próprio processo.
 *
 * Só ficam ativas quando o app é debuggable (`ApplicationInfo.FLAG_DEBUGGABLE`) e há
 * diretório; fora disso toda consulta responde como flag ausente.
 */
class HomeTestFlags(
    private val dir: File?,
    debuggable: Boolean,
) {
    /**
     * This is fixed at construction. A null directory keeps every query answering as an absent
     * flag, even in debuggable builds.
     */
    val enabled: Boolean = debuggable && dir != null

    /** Flag simples: true se o arquivo existe. */
    fun exists(name: String): Boolean = file(name)?.exists() == true

    /**
     * Texto da flag. `null` = inexistente (ou fora do modo teste); vazio = erro de
     * leitura ou arquivo vazio. Limitado a [maxChars] caracteres.
     */
    @JvmOverloads
    fun text(name: String, maxChars: Int = MAX_CHARS): String? {
        val f = file(name) ?: return null
        // A directory with the flag's name counts as absent, just like a missing file.
        if (!f.isFile) return null
        return try {
            // The whole file is read as UTF-8 before truncation. maxChars counts UTF-16 chars, not
            // bytes.
            f.readText().take(maxChars)
        } catch (e: Exception) {
            ""
        }
    }

    /** Lê + apaga (one-shot). Com flag ausente (ou modo teste inativo) devolve null. */
    fun take(name: String, maxChars: Int = MAX_CHARS): Pair<String, Boolean>? {
        val body = text(name, maxChars) ?: return null
        // A false second value means the file is still there, so the same flag will be read again
        // later.
        return body to delete(name)
    }

    /** Apaga a flag; devolve se deu certo (ou se ela já não existia). */
    fun delete(name: String): Boolean {
        // With test mode inactive, this reports success because there is nothing to delete.
        val f = file(name) ?: return true
        return !f.exists() || f.delete()
    }

    private fun file(name: String): File? = if (enabled) File(dir, name) else null

    companion object {
        /** Limite padrão de caracteres lidos por flag. */
        const val MAX_CHARS = 4096

        /** Instância inativa: nenhuma flag existe. */
        @JvmField
        val ABSENT = HomeTestFlags(null, false)

        /**
         * The volatile field lets current be read without the lock. installed is only touched
         * inside the synchronized install.
         */
        @Volatile
        private var process: HomeTestFlags = ABSENT
        private var installed = false

        /** As flags deste processo, ou [ABSENT] antes de `install()`. */
        @JvmStatic
        val current: HomeTestFlags get() = process

        /** Idempotente: só a primeira chamada tem efeito. */
        @Synchronized
        @JvmStatic
        fun install(context: Context) {
            if (installed) return
            val app = context.applicationContext ?: context
            val debuggable = isDebuggable(app.applicationInfo.flags)
            // The directory and debuggable state are captured once. Later context changes do not
            // affect them.
            process = HomeTestFlags(app.filesDir, debuggable)
            installed = true
        }

        @JvmStatic
        fun isDebuggable(applicationFlags: Int): Boolean =
            applicationFlags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }
}
