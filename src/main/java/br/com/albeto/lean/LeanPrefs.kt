/*
 * Keeps the chosen lean source and a saved zero vector for each source in one private preferences
 * file. The source is stored by its id, and MOUNTED's id is read back when nothing is stored. A
 * zero is stored as three float keys named from the source's prefix.
 */
package br.com.albeto.lean

import android.content.Context
import android.content.SharedPreferences
import br.com.albeto.projection.PrefSeeding
import br.com.albeto.projection.SeedResult
import br.com.albeto.projection.SeedStore

/**
 * Lean-source preferences: which source is active and the per-source zero. GPS has no zero;
 * mounted/pocket persist a captured zero under prefixed keys.
 */
object LeanPrefs {
    private const val FILE = "albeto_lean"
    private const val SOURCE = "source"

    /**
     * Goes through the application context, so every Context passed in reads the same file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Seeds [LeanSource.MOUNTED] as the [SOURCE] default into [FILE] via [PrefSeeding], if absent.
     */
    @JvmStatic
    fun seedTesterDefaults(store: SeedStore): SeedResult = PrefSeeding.seedIfAbsent(
        store,
        FILE,
        linkedMapOf(SOURCE to LeanSource.MOUNTED.id),
    )

    @JvmStatic
    fun source(ctx: Context): LeanSource =
        LeanSource.fromId(prefs(ctx).getString(SOURCE, LeanSource.MOUNTED.id))

    @JvmStatic
    fun setSource(ctx: Context, f: LeanSource) {
        prefs(ctx).edit().putString(SOURCE, f.id).apply()
    }

    /**
     * A null prefix makes zero return null and saveZero do nothing, as for GPS.
     */
    private fun prefix(f: LeanSource): String? = when (f) {
        LeanSource.GPS -> null
        LeanSource.MOUNTED -> "mounted_"
        LeanSource.POCKET -> "pocket_"
    }

    @JvmStatic
    fun zero(ctx: Context, f: LeanSource): Vec3? {
        val p = prefix(f) ?: return null
        val sp = prefs(ctx)
        // Only the x key is checked, and a missing y or z then reads as 0.
        if (!sp.contains("${p}x")) return null
        return Vec3(
            sp.getFloat("${p}x", 0f).toDouble(),
            sp.getFloat("${p}y", 0f).toDouble(),
            sp.getFloat("${p}z", 0f).toDouble(),
        )
    }

    @JvmStatic
    fun saveZero(ctx: Context, f: LeanSource, g: Vec3) {
        val p = prefix(f) ?: return
        // Doubles are narrowed to Float here, so zero returns them at float precision.
        prefs(ctx).edit()
            .putFloat("${p}x", g.x.toFloat())
            .putFloat("${p}y", g.y.toFloat())
            .putFloat("${p}z", g.z.toFloat())
            .apply()
    }
}
