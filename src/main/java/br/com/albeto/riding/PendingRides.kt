package br.com.albeto.riding

import android.content.Context
import br.com.albeto.projection.DashLogWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted queue of rides pending upload (pending-rides.json, written
 * atomically) plus the snapshot of the ride in progress. Access is serialized
 * on a private lock.
 */
object PendingRides {
    private const val FILE = "pending-rides.json"
    const val IN_PROGRESS = "ride-in-progress.json"
    const val IN_PROGRESS_BAD = "ride-in-progress.bad"
    private val lock = Any()

    // Prefix that marks this class's lines in the log.
    private fun log(msg: String) = DashLogWriter.log("[RIDE] $msg")

    @JvmStatic
    fun list(ctx: Context): List<NativeRide> {
        synchronized(lock) {
            // Recovery runs first, so an interrupted ride appears in the returned list.
            recoverInProgress(ctx)
            return read(ctx.filesDir)
        }
    }

    /** Removes the rides with the given ids from the persisted queue. */
    @JvmStatic
    fun remove(ctx: Context, ids: List<String>) {
        synchronized(lock) {
            if (ids.isEmpty()) return
            val dir = ctx.filesDir
            val remaining = read(dir).filterNot { it.id in ids }
            write(dir, remaining)
        }
    }

    /** Adds a ride to the persisted queue, replacing any ride with the same id. */
    @JvmStatic
    fun add(ctx: Context, p: NativeRide) {
        synchronized(lock) {
            val dir = ctx.filesDir
            // The ride is appended, so re-adding an existing id moves it to the end.
            val remaining = read(dir).filterNot { it.id == p.id } + p
            write(dir, remaining)
        }
    }

    /**
     * Settles a ride derived from the in-progress snapshot in one step under
     * the lock: keeps it in the queue (keep=true) or drops it from the queue
     * (keep=false), then clears the in-progress snapshot.
     */
    @JvmStatic
    fun settle(ctx: Context, ride: NativeRide, keep: Boolean) {
        synchronized(lock) {
            settle(ctx.filesDir, ride, keep)
        }
    }

    /** Core of settle, working on a directory instead of a Context. */
    internal fun settle(dir: File, ride: NativeRide, keep: Boolean) {
        // The Context overload already holds this lock; JVM monitors are reentrant, so nesting
        // does not deadlock.
        synchronized(lock) {
            val all = read(dir)
            val existing = all.filterNot { it.id == ride.id }
            if (keep) write(dir, existing + ride)
            else if (existing.size != all.size) write(dir, existing)
            clearInProgress(dir)
        }
    }

    /** Autosave of the ride in progress, with the same atomic write as the queue. */
    @JvmStatic
    fun saveInProgress(ctx: Context, p: NativeRide) {
        synchronized(lock) {
            try {
                // On failure only a log line is written, and the previous snapshot stays in place.
                writeAtomic(File(ctx.filesDir, IN_PROGRESS), toJson(p).toString())
            } catch (e: Exception) {
                log("failed to save the ride in progress ${p.id}: ${e.javaClass.simpleName}")
            }
        }
    }

    @JvmStatic
    fun clearInProgress(ctx: Context) {
        synchronized(lock) {
            clearInProgress(ctx.filesDir)
        }
    }

    private fun clearInProgress(dir: File) {
        try {
            val f = File(dir, IN_PROGRESS)
            if (f.exists() && !f.delete()) log("could not delete the in-progress snapshot")
        } catch (e: Exception) {
            log("could not delete the in-progress snapshot: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Moves an interrupted ride from the in-progress snapshot into the
     * persisted queue, unless a ride is active. The snapshot is deleted only
     * after the ride was queued or discarded; if queuing fails, it stays for a
     * later attempt (re-queued with the same id, no duplicate).
     */
    @JvmStatic
    fun recoverInProgress(ctx: Context) = recoverInProgress(ctx.filesDir, RideService.active)

    /** Core of recoverInProgress, without the Context nor the static service. */
    internal fun recoverInProgress(dir: File, rideActive: Boolean) {
        synchronized(lock) {
            // An active ride's snapshot is still being autosaved, so recovering it now would queue
            // a partial ride.
            if (rideActive) return
            val f = File(dir, IN_PROGRESS)
            if (!f.exists()) return
            val ride = try {
                fromJson(JSONObject(f.readText()))
            } catch (e: Exception) {
                // Unreadable: moved aside as .bad (deleted if the rename fails).
                val bad = File(dir, IN_PROGRESS_BAD)
                // Removes an older .bad first so the rename is not blocked; only the latest
                // unreadable snapshot is kept.
                bad.delete()
                val moved = f.renameTo(bad)
                if (!moved) f.delete()
                log("ride in progress unreadable (${e.javaClass.simpleName}): ${if (moved) "kept as ride-in-progress.bad" else "could not be renamed, deleted"}")
                return
            }
            if (RideRecording.isDiscardable(ride)) {
                // Too short to keep: discarded, only logged.
                log("interrupted ride ${ride.id} too short: discarded")
            } else {
                try {
                    write(dir, read(dir).filterNot { it.id == ride.id } + ride)
                    log("interrupted ride recovered (${ride.id})")
                } catch (e: Exception) {
                    // Leaves the snapshot for a later attempt.
                    log("interrupted ride ${ride.id} not recovered yet: ${e.javaClass.simpleName}")
                    return
                }
            }
            // Reached only after the ride was queued or discarded; a crash before this re-queues
            // the same id later, replacing rather than duplicating it.
            if (!f.delete()) log("could not delete the recovered in-progress snapshot")
        }
    }

    @JvmStatic
    fun toJson(p: NativeRide): JSONObject {
        val lean = JSONArray(); p.leanSeries.forEach { lean.put(it) }
        val track = JSONArray()
        p.track.forEach {
            track.put(JSONObject().put("t", it.t).put("lat", it.lat).put("lon", it.lon)
                .put("speedKmh", it.speedKmh).put("leanDeg", it.leanDeg))
        }
        // A null bikeId is written as JSON null, which fromJson reads back as null.
        return JSONObject()
            .put("id", p.id).put("startedAt", p.startedAt).put("durationMs", p.durationMs)
            .put("distanceKm", p.distanceKm).put("maxSpeedKmh", p.maxSpeedKmh)
            .put("maxLeanLeftDeg", p.maxLeanLeftDeg).put("maxLeanRightDeg", p.maxLeanRightDeg)
            .put("leanSeries", lean).put("track", track).put("origin", p.origin)
            .put("bikeId", p.bikeId ?: JSONObject.NULL)
    }

    @JvmStatic
    fun fromJson(o: JSONObject): NativeRide {
        val lean = o.optJSONArray("leanSeries") ?: JSONArray()
        val leanSeries = (0 until lean.length()).map { lean.optInt(it) }
        val tr = o.optJSONArray("track") ?: JSONArray()
        // Entries that are not objects are dropped; missing lat or lon read as NaN.
        val track = (0 until tr.length()).mapNotNull { i ->
            tr.optJSONObject(i)?.let {
                TrackPoint(
                    t = it.optLong("t"), lat = it.optDouble("lat"), lon = it.optDouble("lon"),
                    speedKmh = it.optDouble("speedKmh", 0.0).toFloat(),
                    leanDeg = it.optDouble("leanDeg", 0.0).toFloat(),
                )
            }
        }
        return NativeRide(
            id = o.getString("id"),
            startedAt = o.optLong("startedAt"),
            durationMs = o.optLong("durationMs"),
            distanceKm = o.optDouble("distanceKm", 0.0),
            maxSpeedKmh = o.optInt("maxSpeedKmh"),
            maxLeanLeftDeg = o.optInt("maxLeanLeftDeg"),
            maxLeanRightDeg = o.optInt("maxLeanRightDeg"),
            leanSeries = leanSeries,
            track = track,
            origin = o.optString("origin", "app"),
            // A null or blank bikeId is read as null.
            bikeId = if (o.isNull("bikeId")) null else o.optString("bikeId").ifBlank { null },
        )
    }

    // --- internals --------------------------------------------------------

    private fun read(dir: File): List<NativeRide> {
        val f = File(dir, FILE)
        if (!f.exists()) return emptyList()
        // If the whole file fails to parse, this returns empty, and the next write replaces the
        // file with only the new contents.
        return try {
            var lost = 0
            val arr = JSONArray(f.readText())
            val out = (0 until arr.length()).mapNotNull {
                // One bad entry does not drop the rest. The next write saves only the readable
                // rides, so skipped entries are gone after that.
                try { fromJson(arr.getJSONObject(it)) } catch (e: Exception) { lost++; null }
            }
            // Unreadable rides are skipped and reported on each read; the file
            // itself is left untouched here.
            if (lost > 0) log("$FILE: $lost ride(s) unreadable, skipped")
            out
        } catch (e: Exception) { log("$FILE unreadable: ${e.javaClass.simpleName}"); emptyList() }
    }

    private fun write(dir: File, rides: List<NativeRide>) {
        val arr = JSONArray(); rides.forEach { arr.put(toJson(it)) }
        writeAtomic(File(dir, FILE), arr.toString())
    }

    /** Writes to a .tmp file, syncs it, then renames it over the target. */
    private fun writeAtomic(target: File, content: String) {
        // The temp file sits beside the target so the rename stays within one directory.
        val tmp = File(target.parentFile, "${target.name}.tmp")
        // Syncing before the rename keeps a crash from leaving a renamed but empty or partial
        // file; readers see either the old or the new content.
        FileOutputStream(tmp).use { it.write(content.toByteArray()); it.fd.sync() }
        // If the rename over an existing target fails, the target is deleted and the rename
        // retried; a second failure throws and leaves the old target gone.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) throw IOException("rename failed: ${target.name}")
        }
    }
}
