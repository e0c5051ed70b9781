package br.com.albeto.projection.dash

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import br.com.albeto.autoconnect.AutoConnect
import br.com.albeto.projection.AndroidAutoService
import br.com.albeto.projection.DashLogWriter
import br.com.albeto.projection.cleanhost.AppHost
import br.com.albeto.projection.cleanhost.CleanBikeNetwork
import br.com.albeto.riding.RideService

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * Records which bike Android Auto launches for, from the identity fields seen
 * during a session, and keeps the list of seen bikes in shared preferences.
 */
object BikeIdentity {
    private const val PREFS = "albeto_bikes"
    private const val K_LIST = "list"

    /** Every mutation of the session state and the stored list goes through this lock. */
    private val lock = Any()
    @Volatile private var session: SessionFields? = null
    @Volatile private var currentBike: SeenBike? = null

    /** Called once a bike is newly recorded for this session. */
    @Volatile var onBike: ((SeenBike) -> Unit)? = null

    /** The bike this session is for, once recorded, else null. */
    @JvmStatic fun current(): SeenBike? = currentBike

    /**
     * Merge in whichever identity fields appeared. The list is written only once
     * the merged session is ready, and only when the recorded bike changes.
     * A null [ssid] means it is read from the current Wi-Fi network.
     */
    @JvmStatic fun seen(
        ctx: Context, carHuid: String?, sn: String?, huName: String?,
        width: Int?, height: Int?,
        ssid: String?) {
        try {
            val app = ctx.applicationContext
            // Merge and persist under the lock; the announcement happens outside it.
            val newlyRecorded: SeenBike = synchronized(lock) {
                // Fields are merged onto the previous session's, so identity can arrive piecemeal
                // across calls.
                val merged = BikeIdentityLogic.merge(session, SessionFields(
                        carHuid, sn, huName, width, height, ssid ?: currentSsid(app)))
                session = merged
                val bikes = read(app)
                // This return leaves seen itself, so nothing is logged or announced.
                if (!BikeIdentityLogic.isReady(bikes, merged)) return
                // Bike's Bluetooth address, when projection was started by auto-connect.
                val fromBtAuto = try {
                    // A failure here only drops the Bluetooth address; it does not stop the bike
                    // being recorded.
                    if (AutoConnect.projectionStartedByAuto())
                        AutoConnect.bikeAddress(app) else null
                } catch (_: Exception) { null }
                val (updated, bike) =
                        BikeIdentityLogic.register(bikes, merged, System.currentTimeMillis(), fromBtAuto)
                        ?: return
                // An unchanged record is neither written nor announced again.
                if (bike == currentBike) return
                // Written before currentBike is set, so a bike counts as current only once its
                // record is persisted.
                write(app, updated)
                currentBike = bike
                bike
            }

            // Logging and announcing run after the lock is released, so a listener can call back
            // into this object.
            log("[BIKE] ${newlyRecorded.id} huName=${newlyRecorded.huName} " +
                "screen=${newlyRecorded.width}x${newlyRecorded.height} " +
                "bt=${newlyRecorded.btAddress != null}")

            // A failure here is ignored so the listener is still called.
            try { RideService.bikeSeen(newlyRecorded.id) } catch (_: Exception) {}
            try {
                onBike?.invoke(newlyRecorded)
            } catch (e: Exception) {
                log("[BIKE] listener: $e")
            }
        } catch (e: Exception) {
            // Exceptions never escape to the caller; a failed recording is only logged.
            log("[BIKE] failed to record: $e")
        }
    }

    /** Drop the merge base and the current bike at the end of a session. */
    @JvmStatic fun endSession() {
        // After this the next seen starts a fresh merge and announces the bike again, even an
        // unchanged one.
        synchronized(lock) {
            session = null
            currentBike = null
        }
    }

    /**
     * Read under the lock so it never interleaves with a write from seen.
     */
    @JvmStatic fun seenBikes(ctx: Context): List<SeenBike> = synchronized(lock) {
        read(ctx.applicationContext)
    }

    @JvmStatic fun byBtAddress(ctx: Context, address: String?): SeenBike? =
            BikeIdentityLogic.byBtAddress(seenBikes(ctx), address)

    /**
     * Absent fields are written as JSON null so fromJson reads them back as null.
     */
    @JvmStatic fun toJson(b: SeenBike): JSONObject = JSONObject()
            .put("id", b.id)
            .put("huName", b.huName ?: JSONObject.NULL)
            .put("carHuid", b.carHuid ?: JSONObject.NULL)
            .put("sn", b.sn ?: JSONObject.NULL)
            .put("ssid", b.ssid ?: JSONObject.NULL)
            .put("width", b.width ?: JSONObject.NULL)
            .put("height", b.height ?: JSONObject.NULL)
            .put("firstSeen", b.firstSeen)
            .put("lastSeen", b.lastSeen)
            .put("btAddress", b.btAddress ?: JSONObject.NULL)

    /** An entry without a non-blank id is skipped rather than thrown. */
    private fun fromJson(o: JSONObject): SeenBike? {
        // optString gives an empty string for a missing key, which the blank check then rejects.
        val id = o.optString("id")
        if (id.isBlank()) return null
        return SeenBike(
                id = id,
                huName = o.optNonBlankString("huName"),
                carHuid = o.optNonBlankString("carHuid"),
                sn = o.optNonBlankString("sn"),
                ssid = o.optNonBlankString("ssid"),
                width = o.optInteger("width"),
                height = o.optInteger("height"),
                firstSeen = o.optLong("firstSeen"),
                lastSeen = o.optLong("lastSeen"),
                btAddress = o.optNonBlankString("btAddress"))
    }

    /** Null for an explicit JSON null, so it never reads back as the text "null". */
    private fun org.json.JSONObject.optNonBlankString(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /** Absent and explicit null both read back as null. */
    private fun org.json.JSONObject.optInteger(key: String): Int? =
            if (isNull(key) || !has(key)) null else optInt(key)

    // An unreadable list is logged and treated as empty.
    private fun read(ctx: Context): List<SeenBike> = try {
        // A missing key means no bikes yet and is not logged.
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_LIST, null) ?: return emptyList()
        // A parse failure is caught below; entries that are not objects are skipped by
        // optJSONObject.
        val o = JSONArray(s)
        (0 until o.length()).mapNotNull { o.optJSONObject(it)?.let(::fromJson) }
    } catch (e: Exception) { log("[BIKE] unreadable list: ${e.javaClass.simpleName}"); emptyList() }

    private fun write(ctx: Context, list: List<SeenBike>) {
        val o = JSONArray(); list.forEach { o.put(toJson(it)) }
        // apply persists asynchronously, but the in-memory preferences change at once, so the next
        // read sees the list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_LIST, o.toString()).apply()
    }

    /** Wi-Fi SSID of the current network, or null when none can be read. */
    private fun currentSsid(ctx: Context): String? {
        // Prefer the network tracked by the app host; fall back to WifiManager.
        try {
            val host: CleanBikeNetwork? = AppHost.network
            if (host != null) {
                val net = host.currentNetwork
                if (net != null) {
                    val caps = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
                            as ConnectivityManager).getNetworkCapabilities(net)
                    // The SSID is reported in quotes; a value such as "abc" with quotes becomes
                    // abc.
                    val ssid = (caps?.transportInfo as? WifiInfo)?.ssid?.removeSurrounding("\"")
                    // If nothing usable comes back, fall through to WifiManager.
                    BikeIdentityLogic.clean(ssid)?.let { return it }
                }
            }
        } catch (_: Exception) {}
        try {
            val wm = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
            BikeIdentityLogic.clean(wm.connectionInfo?.ssid?.removeSurrounding("\""))?.let { return it }
        } catch (_: Exception) {}
        return null
    }

    private fun log(msg: String) {
        DashLogWriter.log(msg)
        // Listener failures are swallowed so logging never throws.
        try { AndroidAutoService.onLog?.invoke(msg) } catch (_: Exception) {}
    }
}
