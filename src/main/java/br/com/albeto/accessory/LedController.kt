/*
 * Manages Bluetooth LE links to LED controllers. It scans for advertisers whose names a family
 * recognises, opens one GATT connection per address, looks up characteristic FFE1 under service
 * FFE0, and sends command frames to it. Each address maps to one Conn in connections. The lock
 * guards that map, the scan state and the per-address EffectBase records. The set* and stream*
 * calls build a frame for the connection's family, queue it on that Conn's LedWriteQueue under the
 * lock, and kick a pump that runs on one shared writer HandlerThread, which exists only while
 * connections is non-empty. GATT callbacks feed the same Conn: service discovery makes it ready,
 * write callbacks advance its queue, and a disconnect removes and closes it, with listener calls
 * made outside the lock.
 */
package br.com.albeto.accessory

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock

import br.com.albeto.accessory.music.EffectBase
import br.com.albeto.accessory.music.EffectWrite

import java.util.UUID

/**
 * Owns GATT connections to LED controllers and their write queues.
 */
@Suppress("DEPRECATION")
class LedController(context: Context, private val listener: Listener) {
    /**
     * Prefers the application context, which outlives any single component, and falls back to the
     * given context when applicationContext is null.
     */
    private val context = context.applicationContext ?: context

    init {
        // Runs during construction, so DevicesLog is set up before any method of this controller
        // can log.
        DevicesLog.init(this.context)
    }

    private companion object {
        /**
         * A scan started by startScan is stopped by stopScanRunnable after 12_000 ms unless
         * stopScan ran earlier.
         */
        const val SCAN_TIMEOUT_MS = 12_000L
        /**
         * Minimum gap passed to DevicesLog.allowed for the per-address write-failure and
         * lost-callback warnings.
         */
        const val WRITE_FAILURE_LOG_GAP_MS = 5_000L

        /**
         * onServicesDiscovered looks up CHAR_FFE1 inside SERVICE_FFE0 and fails the connection
         * when either is absent.
         */
        val SERVICE_FFE0: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val CHAR_FFE1: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")

        // Frame kinds that a newly selected effect replaces in the queue.
        val EFFECT_REPLACES = setOf(
            LedFrameKind.EFFECT, LedFrameKind.CUSTOM_EFFECT,
            LedFrameKind.CUSTOM_PALETTE, LedFrameKind.CUSTOM_CYCLE,
            LedFrameKind.EFFECT_DIRECTION,
        )
    }

    /**
     * Main-thread handler used only to post and cancel the scan timeout.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A single instance, so stopScan and onScanFailed can cancel the pending timeout with
     * removeCallbacks.
     */
    private val stopScanRunnable = Runnable { stopScan() }


    /**
     * Guards connections, effectBases, scanning, scanCallback, writer, writerThread and the
     * mutable fields of each Conn and its queue.
     */
    private val lock = Any()

    /**
     * One Conn per address, present from connect until it is disconnected, fails or drops,
     * including while still connecting; readiness is therefore judged by writeChar, not by
     * presence.
     */
    private val connections = HashMap<String, Conn>()
    /**
     * Entries here are only ever added or updated, so effectBaseOf still returns the last
     * parameters after the connection to that address has closed.
     */
    private val effectBases = HashMap<String, EffectBase>()
    /**
     * Applies change to the stored record, starting from EffectBase() when the address has none;
     * every caller already holds the lock.
     */
    private fun rememberBase(address: String, change: (EffectBase) -> EffectBase) {
        effectBases[address] = change(effectBases[address] ?: EffectBase())
    }

    /**
     * The callback of the running scan; stopScan must pass this same instance to stop it, and
     * onScanFailed compares against it so a stale callback cannot clear a newer scan.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Set when startScan claims the scan, and reset by stopScan, by onScanFailed or by a start
     * error; while true a second startScan does nothing.
     */
    private var scanning = false // guarded by lock

    /**
     * Created by ensureWriter when a connection is added and dropped by releaseWriterIfUnused;
     * pumps and priority requests are posted here so GATT writes run off the caller's thread.
     */
    private var writerThread: HandlerThread? = null
    private var writer: Handler? = null

    /**
     * Does nothing when a writer already exists; connect calls it under the lock right after
     * adding its Conn.
     */
    private fun ensureWriter() {
        if (writer != null) return
        val thread = HandlerThread("led-writer")
        thread.start()
        writerThread = thread
        writer = Handler(thread.looper)
    }

    // Called under the lock: the writer thread only lives while there are connections.
    private fun releaseWriterIfUnused() {
        if (connections.isNotEmpty()) return
        // quitSafely still lets due messages run; a pump that runs after its Conn was closed
        // returns at its closed check, and schedulePump stops posting once writer is null.
        writerThread?.quitSafely()
        writerThread = null
        writer = null
    }

    /**
     * Null when the service is missing or the device has no Bluetooth adapter; each caller handles
     * the null.
     */
    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * False when there is no adapter as well as when the adapter is off.
     */
    fun bluetoothEnabled(): Boolean = adapter()?.isEnabled == true

    /**
     * Keeps a throwing listener from escaping into GATT callbacks or into callers of connect and
     * disconnect.
     */
    private fun notifyState(state: ConnectionState, address: String, family: LedFamily?) {
        try {
            listener.onConnectionState(state, address, family)
        } catch (e: Exception) {
            DevicesLog.w("connection listener failed for $address ($state): $e")
        }
    }

    /**
     * Same guard for write-failure reports, which come from the writer thread or a GATT callback.
     */
    private fun notifyWriteFailed(address: String) {
        try {
            listener.onWriteFailed(address)
        } catch (e: Exception) {
            DevicesLog.w("write-failed listener failed for $address: $e")
        }
    }

    // ===== Scanning =====

    fun startScan() {
        // No adapter, Bluetooth off or no LE scanner all end here without touching the scan state.
        val scanner = adapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            DevicesLog.w("startScan: Bluetooth off or no scanner")
            return
        }

        // Built before the lock is taken; only the callback that wins the scanning flag below is
        // registered with the scanner.
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                handleScan(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach { handleScan(it) }
            }

            override fun onScanFailed(errorCode: Int) {
                DevicesLog.w("scan failed: $errorCode")
                synchronized(lock) {
                    // Only the failure of the registered scan resets the state and cancels the
                    // timeout.
                    if (scanCallback === this) {
                        scanning = false; scanCallback = null
                        main.removeCallbacks(stopScanRunnable)
                    }
                }
            }
        }

        synchronized(lock) {
            // A call during a running scan returns here, and the new cb is discarded unregistered.
            if (scanning) return // already scanning
            scanCallback = cb
            scanning = true
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build() // no filter: devices are matched by name

        try {
            // The null filter list reports every advertiser; handleScan drops those whose names
            // LedFamily does not recognise. The timeout is posted only after a successful start.
            scanner.startScan(null, settings, cb)
            DevicesLog.i("scan started")
            main.postDelayed(stopScanRunnable, SCAN_TIMEOUT_MS)
        } catch (e: Exception) {
            DevicesLog.w("startScan error: ${e.message}")
            // Rolls back the claim so a later startScan can try again; no timeout was posted on
            // this path.
            synchronized(lock) { scanning = false; scanCallback = null }
        }
    }

    private fun handleScan(result: ScanResult?) {
        // Results without a device or without any name are dropped.
        val device = result?.device ?: return
        val name = deviceName(device, result) ?: return
        if (!LedFamily.recognises(name)) return
        // Throttled per address: a scan reports the same controller repeatedly.
        DevicesLog.iThrottled(
            "found-${device.address}",
            "found $name family=${LedFamily.fromAdvertisedName(name)} ${device.address} rssi=${result.rssi}",
        )
        // A throwing listener is logged so it cannot break the scan callback.
        try { listener.onScanResult(device.address, name, result.rssi) }
        catch (e: Exception) { DevicesLog.w("scan listener failed: $e") }
    }

    private fun deviceName(device: BluetoothDevice, result: ScanResult): String? {
        // The name from the advertisement record wins; the cached device name is only the
        // fallback.
        result.scanRecord?.deviceName?.let { return it }
        // Reading `device.name` without BLUETOOTH_CONNECT throws SecurityException.
        return try { device.name } catch (e: SecurityException) { null }
    }

    fun stopScan() {
        // The timeout is removed first so it cannot fire after a manual stop; with no scan
        // running, this is all the call does.
        main.removeCallbacks(stopScanRunnable)
        // The callback is taken under the lock and stopped outside it.
        val cb = synchronized(lock) {
            // This return leaves stopScan itself, because synchronized takes an inline lambda.
            if (!scanning) return
            scanning = false
            // Hands back the callback and clears the field in the same locked step.
            scanCallback.also { scanCallback = null }
        }
        // If the adapter has gone, the scanner is null and the platform stop is skipped, though
        // the state was already reset.
        val scanner = adapter()?.bluetoothLeScanner
        if (scanner != null && cb != null) {
            try { scanner.stopScan(cb); DevicesLog.i("scan stopped") }
            catch (e: Exception) { DevicesLog.w("stopScan error: ${e.message}") }
        }
    }

    // ===== Connection =====

    /**
     * Opens a connection to [address], closing any previous one to the same address.
     *
     * With [passive] the Bluetooth stack waits for the device to appear (autoConnect)
     * instead of connecting directly.
     */
    @SuppressLint("MissingPermission") // a failing connectGatt ends in the FAILED state
    @JvmOverloads
    fun connect(address: String, advertisedName: String?, passive: Boolean = false) {
        stopScan() // scanning and connecting do not run together

        // A malformed address yields no device.
        val device = try { adapter()?.getRemoteDevice(address) } catch (e: IllegalArgumentException) { null }
        // An invalid address also removes and closes any earlier connection to it, so the caller
        // is left with no entry and a FAILED report.
        if (device == null) {
            synchronized(lock) { connections.remove(address)?.close(); releaseWriterIfUnused() }
            DevicesLog.w("connect: invalid address $address")
            notifyState(ConnectionState.FAILED, address, null)
            return
        }

        // The family comes only from the advertised name, which may be null.
        val family = LedFamily.fromAdvertisedName(advertisedName)
        val conn = Conn(address, family, passive)

        synchronized(lock) {
            // the previous connection to this address is closed before the new one takes its slot
            connections.remove(address)?.close()
            connections[address] = conn
            // The writer thread must exist before any GATT callback for this Conn can kick a pump.
            ensureWriter()
        }
        if (passive) {
            DevicesLog.i("waiting passively for $address family=$family")
        } else {
            DevicesLog.i("connecting to $address family=$family")
        }
        // CONNECTING is reported before connectGatt is called, so a quick callback cannot deliver
        // CONNECTED ahead of it.
        notifyState(ConnectionState.CONNECTING, address, null)

        val gatt = try {
            // Runs outside the lock; passive becomes autoConnect, so a passive Conn waits for the
            // device to appear. Any exception, such as a missing permission, turns into a null
            // gatt.
            device.connectGatt(this.context, passive, conn.callback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            DevicesLog.w("connectGatt error $address: ${e.message}"); null
        }

        // Rechecks ownership after the unlocked call. If another connect or a disconnect has
        // replaced or removed this Conn, the gatt is not stored. If connectGatt failed while this
        // Conn still owned the slot, the entry is dropped and the writer released if unused.
        val stillOwner = synchronized(lock) {
            if (connections[address] !== conn) false // someone took over the address
            else if (gatt == null) { connections.remove(address); conn.close(); releaseWriterIfUnused(); false }
            else { conn.gatt = gatt; true }
        }
        // A gatt that lost its slot is shut silently, because the newer owner reports its own
        // states; FAILED is reported only when connectGatt produced nothing.
        if (!stillOwner) {
            if (gatt != null) {
                try { gatt.disconnect() } catch (e: Exception) { }
            }
            if (gatt != null) {
                try { gatt.close() } catch (e: Exception) { }
            }
            if (gatt == null) notifyState(ConnectionState.FAILED, address, null)
        }
    }

    /**
     * Reports DISCONNECTED whenever an entry existed, whether or not it had become ready.
     */
    fun disconnect(address: String) {
        val conn = synchronized(lock) { connections.remove(address)?.also { it.close(); releaseWriterIfUnused() } }
        if (conn != null) notifyState(ConnectionState.DISCONNECTED, address, null)
    }

    /**
     * Closes every connection without any listener call, then lets the writer thread go.
     */
    fun disconnectAll() {
        synchronized(lock) {
            connections.values.forEach { it.close() }
            connections.clear()
            releaseWriterIfUnused()
        }
    }

    /**
     * Bluetooth was turned off: passive waits that never got a characteristic are
     * closed and reported as FAILED.
     */
    fun onBluetoothOff() {
        // Addresses are collected under the lock and reported only after the lock is released.
        val notify = ArrayList<String>()
        synchronized(lock) {
            val it = connections.iterator()
            while (it.hasNext()) {
                val conn = it.next().value
                // Drops only passive waits that never became ready; every other connection is left
                // to its own disconnect callback.
                if (conn.passive && conn.writeChar == null) {
                    it.remove()
                    conn.close()
                    notify += conn.address
                }
            }
            releaseWriterIfUnused()
        }
        notify.forEach {
            DevicesLog.i("passive wait cancelled for $it (Bluetooth off)")
            notifyState(ConnectionState.FAILED, it, null)
        }
    }

    /**
     * A Conn that is still connecting or discovering services counts as not connected.
     */
    fun isConnected(address: String): Boolean =
        synchronized(lock) { connections[address]?.writeChar != null }

    fun connectedAddresses(): List<String> =
        synchronized(lock) { connections.filterValues { it.writeChar != null }.keys.toList() }

    /** The family of the connection, detected from the advertised name. */
    fun familyOf(address: String): LedFamily? =
        synchronized(lock) { connections[address]?.family }

    // ===== Writing commands =====

    fun setColor(address: String, r: Int, g: Int, b: Int): LedWriteResult =
        synchronized(lock) {
            // ready both looks up the Conn and logs a throttled note when it is missing; a return
            // inside synchronized releases the lock on the way out.
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.color(conn.family, r, g, b)
            // A family without a colour frame gets UNSUPPORTED, and nothing is queued.
            if (frame == null) {
                DevicesLog.iThrottled(
                    "nocolor-$address",
                    "color not supported by ${conn.family} ($address); ignoring",
                )
                return LedWriteResult.UNSUPPORTED
            }
            DevicesLog.iThrottled(
                "color-$address",
                "write ${conn.family} color ${DevicesLog.hex(frame)} -> $address",
            )
            offerUser(conn, LedFrameKind.COLOR, frame)
        }

    fun setBrightness(address: String, pct: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            // Unlike the other frame builders, brightness has no null case here, so setBrightness
            // never returns UNSUPPORTED.
            val frame = LedFrames.brightness(conn.family, pct)
            // The remembered value is clamped to 0..100, so 130 is stored as 100, while pct itself
            // reaches the frame builder unclamped.
            rememberBase(address) { it.copy(brightness = pct.coerceIn(0, 100)) }
            DevicesLog.i("write ${conn.family} brightness $pct ${DevicesLog.hex(frame)} -> $address")
            offerUser(conn, LedFrameKind.BRIGHTNESS, frame)
        }

    fun setPower(address: String, on: Boolean): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.power(conn.family, on)
            DevicesLog.i("write ${conn.family} power $on ${DevicesLog.hex(frame)} -> $address")
            offerUser(conn, LedFrameKind.POWER, frame)
        }

    fun supportsMusicBar(address: String): Boolean =
        synchronized(lock) {
            // Counts only ready connections; a known address that is still connecting answers
            // false.
            connections[address]?.takeIf { it.writeChar != null }?.let { it.family.capabilities.musicBar } == true
        }

    fun setMusicStyle(address: String, style: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            // A null frame means the family has no such command.
            val frame = LedFrames.musicStyle(conn.family, style) ?: return LedWriteResult.UNSUPPORTED
            DevicesLog.i("write ${conn.family} music style $style ${DevicesLog.hex(frame)} -> $address")
            offerUser(conn, LedFrameKind.MUSIC_STYLE, frame)
        }

    fun setMusicSensitivity(address: String, value: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.musicSensitivity(conn.family, value) ?: return LedWriteResult.UNSUPPORTED
            DevicesLog.i("write ${conn.family} music sensitivity $value ${DevicesLog.hex(frame)} -> $address")
            offerUser(conn, LedFrameKind.MUSIC_SENSITIVITY, frame)
        }

    fun setMusicLevel(address: String, level: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.musicLevel(conn.family, level) ?: return LedWriteResult.UNSUPPORTED
            DevicesLog.i("write ${conn.family} music level $level ${DevicesLog.hex(frame)} -> $address")
            offerUser(conn, LedFrameKind.MUSIC_LEVEL, frame)
        }

    fun setEffect(address: String, mode: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            // setEffect marks the remembered base as not custom, then offers its single EFFECT
            // frame as a batch with EFFECT_REPLACES, so pending frames of those kinds, such as an
            // unsent custom palette, make way for it.
            val frame = LedFrames.effect(conn.family, mode) ?: return LedWriteResult.UNSUPPORTED
            rememberBase(address) { it.copy(custom = false) }
            DevicesLog.i("write ${conn.family} effect $mode ${DevicesLog.hex(frame)} -> $address")
            offerUserBatch(conn, listOf(LedQueuedFrame(LedFrameKind.EFFECT, frame)), EFFECT_REPLACES)
        }

    fun setEffectSpeed(address: String, speed: Int): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.effectSpeed(conn.family, speed) ?: return LedWriteResult.UNSUPPORTED
            // Only speed is remembered; the stored custom and direction values stay as they were.
            rememberBase(address) { it.copy(speed = speed) }
            DevicesLog.iThrottled(
                "speed-$address",
                "write ${conn.family} effect speed $speed ${DevicesLog.hex(frame)} -> $address",
            )
            offerUser(conn, LedFrameKind.EFFECT_SPEED, frame)
        }

    fun setEffectPaused(address: String, paused: Boolean): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = LedFrames.effectPaused(conn.family, paused) ?: return LedWriteResult.UNSUPPORTED
            DevicesLog.i(
                "write ${conn.family} effect ${if (paused) "pause" else "run"} ${DevicesLog.hex(frame)} -> $address",
            )
            offerUser(conn, LedFrameKind.EFFECT_PAUSE, frame)
        }

    fun setCustomEffect(
        address: String, kind: Int, colors: IntArray, speed: Int, direction: Int, cycle: Boolean,
    ): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            // customEffect yields a list of frames; the palette frames among them are counted for
            // the log.
            val frames = LedFrames.customEffect(conn.family, kind, colors, speed, direction, cycle)
                ?: return LedWriteResult.UNSUPPORTED
            rememberBase(address) { it.copy(speed = speed, custom = true, direction = direction) }
            val colorCount = frames.count { it.kind == LedFrameKind.CUSTOM_PALETTE }
            DevicesLog.i(
                "write ${conn.family} custom effect kind=$kind colors=$colorCount speed=$speed " +
                    "direction=$direction cycle=$cycle (${frames.size} frames) -> $address",
            )
            // The whole list goes in one offer against LedCustomEffect.REPLACES and gets one
            // result.
            offerUserBatch(conn, frames, LedCustomEffect.REPLACES)
        }

    /**
     * Called under the lock. The flag is updated before the gatt check, so it records the wanted
     * priority even for a Conn that has no gatt yet.
     */
    private fun setHighPriority(conn: Conn, high: Boolean) {
        if (conn.highPriority == high) return
        conn.highPriority = high
        val gatt = conn.gatt ?: return
        val addr = conn.address
        // gatt and addr are captured so the posted block reads no Conn fields outside the lock;
        // with no writer nothing is posted.
        writer?.post { // runs on the writer thread, outside the lock
            try {
                gatt.requestConnectionPriority(
                    if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    else BluetoothGatt.CONNECTION_PRIORITY_BALANCED,
                )
                DevicesLog.i("connection priority ${if (high) "high" else "balanced"} $addr")
            } catch (e: Exception) {
                DevicesLog.w("connection priority error $addr: ${e.message}")
            }
        }
    }

    /**
     * Ready means both a gatt and the FFE1 characteristic; callers hold the lock, and the miss log
     * per address is throttled with a gap of 5_000.
     */
    private fun ready(address: String): Conn? {
        val conn = connections[address]?.takeIf { it.gatt != null && it.writeChar != null }
        if (conn == null)
            DevicesLog.iThrottled("notconnected-$address", "write ignored: $address not connected", 5_000L)
        return conn
    }
    /**
     * A refused offer is logged with the queue's current pendingUser count and answered REJECTED;
     * an accepted frame kicks the pump.
     */
    private fun offerUser(conn: Conn, kind: LedFrameKind, frame: ByteArray): LedWriteResult {
        if (!conn.queue.offerUser(kind, frame)) {
            DevicesLog.iThrottled(
                "queuefull-${conn.address}",
                "write rejected ${conn.address} ${conn.family}: ${conn.queue.pendingUser} commands already waiting",
                5_000L,
            )
            return LedWriteResult.REJECTED
        }
        conn.kick()
        return LedWriteResult.ACCEPTED
    }

    /**
     * Batch form of offerUser with the same REJECTED or ACCEPTED outcome for the whole list.
     */
    private fun offerUserBatch(
        conn: Conn, frames: List<LedQueuedFrame>, replaces: Set<LedFrameKind>,
    ): LedWriteResult {
        if (!conn.queue.offerUserBatch(frames, replaces)) {
            DevicesLog.iThrottled(
                "queuefull-${conn.address}",
                "write rejected ${conn.address} ${conn.family}: ${conn.queue.pendingUser} commands already waiting",
                5_000L,
            )
            return LedWriteResult.REJECTED
        }
        conn.kick()
        return LedWriteResult.ACCEPTED
    }

    // ===== Streaming =====

    fun streamColor(address: String, r: Int, g: Int, b: Int): Boolean =
        synchronized(lock) {
            // Stream calls return a plain Boolean: false only when the connection is not ready or
            // the family lacks the frame.
            val conn = ready(address) ?: return false
            val frame = LedFrames.color(conn.family, r, g, b) ?: return false
            offerStream(conn, LedFrameKind.COLOR, frame)
        }

    fun streamBrightness(address: String, pct: Int): Boolean =
        synchronized(lock) {
            val conn = ready(address) ?: return false
            DevicesLog.iThrottled(
                "stream-$address",
                "streaming ${conn.family} brightness -> $address", 10_000L,
            )
            // Brightness frames are never null, so this stream offers a frame whenever the
            // connection is ready.
            offerStream(conn, LedFrameKind.BRIGHTNESS, LedFrames.brightness(conn.family, pct))
        }

    fun streamMusicLevel(address: String, level: Int): Boolean =
        synchronized(lock) {
            val conn = ready(address) ?: return false
            val frame = LedFrames.musicLevel(conn.family, level) ?: return false
            DevicesLog.iThrottled(
                "stream-$address",
                "streaming ${conn.family} music level -> $address", 10_000L,
            )
            offerStream(conn, LedFrameKind.MUSIC_LEVEL, frame)
        }

    /** Effect parameters last written to [address], or the defaults. */
    fun effectBaseOf(address: String): EffectBase =
        synchronized(lock) { effectBases[address] ?: EffectBase() }

    fun streamEffect(address: String, write: EffectWrite): Boolean =
        synchronized(lock) {
            val conn = ready(address) ?: return false
            // The EffectWrite chooses both the frame bytes and its kind for this family; null
            // means the family cannot follow it.
            val frame = write.frame(conn.family) ?: return false
            DevicesLog.iThrottled(
                "stream-$address",
                "streaming ${conn.family} effect follow -> $address", 10_000L,
            )
            offerStream(conn, frame.kind, frame.frame)
        }

    fun restoreEffect(address: String, write: EffectWrite): LedWriteResult =
        synchronized(lock) {
            val conn = ready(address) ?: return LedWriteResult.NOT_CONNECTED
            val frame = write.frame(conn.family) ?: return LedWriteResult.UNSUPPORTED
            DevicesLog.i("write ${conn.family} effect restore ${DevicesLog.hex(frame.frame)} -> $address")
            // Same frame as streamEffect, but it goes through offerUser, so it can come back
            // REJECTED.
            offerUser(conn, frame.kind, frame.frame)
        }

    /** Raises the connection priority of the known [addresses] for streaming. */
    fun beginStream(addresses: Collection<String>) {
        synchronized(lock) {
            // Unknown addresses are skipped; the priority requests themselves run later on the
            // writer thread.
            addresses.forEach { a -> connections[a]?.let { setHighPriority(it, true) } }
        }
    }

    /** Drops pending stream frames and returns the connections to balanced priority. */
    fun endStream(addresses: Collection<String>) {
        synchronized(lock) {
            addresses.forEach { a ->
                val conn = connections[a] ?: return@forEach
                // Pending stream frames are discarded before the priority goes back to balanced.
                conn.queue.clearStream()
                setHighPriority(conn, false)
            }
        }
    }

    /**
     * The queue's answer is not checked, so every stream offer reports true and wakes the pump.
     */
    private fun offerStream(conn: Conn, kind: LedFrameKind, frame: ByteArray): Boolean {
        conn.queue.offerStream(kind, frame)
        conn.kick()
        return true
    }

    // ===== Per-connection state =====

    inner class Conn(val address: String, val family: LedFamily, val passive: Boolean) {
        /**
         * Refusals counted since the last logged warning; reset to 0 each time a warning is
         * written.
         */
        private var retries = 0
        /**
         * The queue's lostCallbacks value at the last warning, so each warning shows only the
         * increase since then.
         */
        private var lostCallbacksReported = 0
        /**
         * Set by close; pump and onCharacteristicWrite check it under the lock and stop.
         */
        private var closed = false
        /**
         * Stored by connect once connectGatt returns, or from a callback's own gatt when that
         * arrives first; cleared by close.
         */
        var gatt: BluetoothGatt? = null
        /**
         * Non-null only after FFE1 was found; across the controller this is the mark of a ready
         * connection.
         */
        var writeChar: BluetoothGattCharacteristic? = null

        /**
         * Last priority asked for through setHighPriority, which skips repeat requests.
         */
        var highPriority = false
        val queue = LedWriteQueue()

        private val pumpRunnable = Runnable { pump() }
        /**
         * True while a pump is posted or delayed; pump clears it first thing.
         */
        private var pumpScheduled = false

        /**
         * Called under the lock after a frame is queued; it does nothing while a pump is pending,
         * even a delayed one.
         */
        fun kick() {
            if (!pumpScheduled) schedulePump(0)
        }

        private fun schedulePump(delayMs: Long) {
            // No writer means the controller has no connections, so nothing is scheduled.
            val h = writer ?: return

            // Only one pending pump per connection.
            h.removeCallbacks(pumpRunnable)
            // post returns false once the looper has quit; pumpScheduled then stays false, so a
            // later kick tries again.
            pumpScheduled = if (delayMs <= 0) h.post(pumpRunnable) else h.postDelayed(pumpRunnable, delayMs)
        }

        // Schedules the next pump for when the queue wants to wake up, if ever.
        private fun scheduleNext(now: Long) {
            // wakeAt gives a time on the elapsedRealtime clock, or null when there is nothing to
            // wait for. A wake of 1500 at now 1200 pumps in 300 ms, and a time already past posts
            // at once.
            val wake = queue.wakeAt(now) ?: return
            schedulePump(wake - now)
        }

        val callback: BluetoothGattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        DevicesLog.i("connected $address, discovering services")
                        try {
                            // Only asks for discovery; the connection becomes ready in
                            // onServicesDiscovered.
                            g.discoverServices()
                        } catch (e: Exception) { DevicesLog.w("discoverServices error $address: ${e.message}") }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        DevicesLog.i("disconnected $address (status=$status)")

                        val notify = synchronized(lock) {
                            val hadWriteChar = writeChar != null
                            // False when a newer connect or a disconnect has already replaced or
                            // removed this Conn.
                            val stillOwner = connections[address] === this@Conn

                            // A passive wait that never connected keeps waiting.
                            if (passive && !hadWriteChar && stillOwner) {
                                // This callback can arrive before connect stores gatt, so g is
                                // kept for a later close to shut.
                                if (gatt == null) gatt = g
                                DevicesLog.iThrottled(
                                    "passive-$address",
                                    "still waiting passively for $address", 60_000L,
                                )
                                // Leaves the callback without closing, so autoConnect keeps
                                // waiting, and the listener is not told.
                                return
                            }

                            // A superseded connection is closed without notifying.
                            if (stillOwner) connections.remove(address)

                            // Same early-callback case: g is stored so close disconnects it. A
                            // superseded Conn leaves g to connect, which shuts a gatt that lost
                            // its slot.
                            if (gatt == null && stillOwner) gatt = g

                            close()
                            releaseWriterIfUnused()
                            // A drop after FFE1 was found reports DISCONNECTED; a drop before
                            // that, for example during discovery, reports FAILED.
                            if (stillOwner) {
                                if (hadWriteChar) ConnectionState.DISCONNECTED else ConnectionState.FAILED
                            } else null
                        }
                        if (notify != null) notifyState(notify, address, null)
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // The lookup runs before the lock is taken; an exception from it counts as not
                // found.
                val ch: BluetoothGattCharacteristic? = try {
                    g.getService(SERVICE_FFE0)?.getCharacteristic(CHAR_FFE1)
                } catch (e: Exception) {
                    DevicesLog.w("service lookup error $address: ${e.message}"); null
                }

                val state = synchronized(lock) {
                    // A superseded Conn was already closed by whatever removed or replaced it, so
                    // nothing more is done.
                    if (connections[address] !== this@Conn) return // superseded connection
                    if (ch == null) {
                        connections.remove(address)
                        if (gatt == null) gatt = g
                        close()
                        releaseWriterIfUnused()
                        ConnectionState.FAILED
                    } else {
                        // writeNow on older releases writes through this characteristic, so its
                        // no-response write type must be set here.
                        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        if (gatt == null) gatt = g
                        // Setting writeChar is what makes ready, isConnected and
                        // connectedAddresses accept this Conn.
                        writeChar = ch
                        ConnectionState.CONNECTED
                    }
                }

                if (state == ConnectionState.CONNECTED) {
                    DevicesLog.i("FFE1 ready $address")
                    notifyState(ConnectionState.CONNECTED, address, family)
                } else {
                    DevicesLog.w("FFE0/FFE1 not found on $address (status=$status); not an HM-10 LED controller")
                    notifyState(ConnectionState.FAILED, address, null)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicWrite(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
            ) {
                // The listener is notified outside the lock.
                val failed = synchronized(lock) {
                    // Write callbacks that arrive after close are ignored.
                    if (closed) return
                    // Success lets the queue advance; a failing status is handled like a refusal
                    // from writeNow.
                    val failed = if (status == BluetoothGatt.GATT_SUCCESS) {
                        queue.onWritten(); false
                    } else {
                        refused("callback status=$status", SystemClock.elapsedRealtime())
                    }
                    // In both cases the next pump is scheduled for the queue's wake time.
                    scheduleNext(SystemClock.elapsedRealtime())
                    failed
                }
                if (failed) notifyWriteFailed(address)
            }

        }

        private fun pump() {
            // The frame is taken under the lock, written outside it; the listener is
            // notified outside the lock.
            var failed = false
            val g: BluetoothGatt
            val c: BluetoothGattCharacteristic
            val frame: ByteArray
            synchronized(lock) {
                // Cleared first, so a kick during the unlocked write below schedules a fresh pump.
                pumpScheduled = false
                if (closed) return
                val now = SystemClock.elapsedRealtime()
                // When onTimeout reports a lost write callback, a rate-limited warning is logged.
                if (queue.onTimeout(now)) reportLostCallbacks()
                // Without a gatt or characteristic the pump just ends; the next kick starts it
                // again.
                g = gatt ?: return
                c = writeChar ?: return
                // Nothing may be sent yet, so the pump sleeps until the queue's wake time instead
                // of polling.
                frame = queue.next(now) ?: run {
                    scheduleNext(now)
                    return
                }
            }

            // The platform call runs without the lock, so other callers and GATT callbacks are not
            // held up by it.
            val failure = writeNow(g, c, frame)

            synchronized(lock) {
                // close may have run during the write; then nothing is rescheduled.
                if (closed) return
                val now = SystemClock.elapsedRealtime()
                if (failure != null) failed = refused(failure, now)
                // Rescheduled after a success too, since the queue decides when the next frame may
                // go.
                scheduleNext(now)
            }
            if (failed) notifyWriteFailed(address)
        }

        // Returns true when the queue gave up a frame after the refusal.
        private fun refused(failure: String, now: Long): Boolean {
            // onBusy returns the kind of a frame the queue gave up on, or null while it keeps
            // retrying.
            val given = queue.onBusy(now)
            retries++
            if (DevicesLog.allowed("writefail-$address", WRITE_FAILURE_LOG_GAP_MS)) {
                DevicesLog.w(
                    "write failed $address $family: $failure, retrying ($retries since the last report)",
                )
                retries = 0
            }
            // Only a given-up frame is reported to the listener; plain retries are only logged.
            if (given == null) return false
            DevicesLog.w(
                "write given up $address $family ${given.name.lowercase()}: " +
                    "refused for 2 s (${queue.gaveUp} given up)",
            )
            return true
        }

        private fun reportLostCallbacks() {
            // Rate-limited like the write-failure warnings, with the count covering every loss
            // since the previous warning.
            if (!DevicesLog.allowed("lostcb-$address", WRITE_FAILURE_LOG_GAP_MS)) return
            DevicesLog.w(
                "write callback lost $address (${queue.lostCallbacks - lostCallbacksReported} since the last report)",
            )
            lostCallbacksReported = queue.lostCallbacks
        }

        // Returns null on success, otherwise a description of the failure.
        private fun writeNow(g: BluetoothGatt, c: BluetoothGattCharacteristic, frame: ByteArray): String? =
            try {
                // API 33 and later return a status code; earlier releases take the value on the
                // characteristic and return a boolean. Any exception, such as a missing
                // permission, becomes failure text instead of escaping the writer thread.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val result = g.writeCharacteristic(c, frame, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    if (result == BluetoothGatt.GATT_SUCCESS) null else "status=$result"
                } else {
                    @Suppress("DEPRECATION")
                    c.value = frame
                    @Suppress("DEPRECATION")
                    if (g.writeCharacteristic(c)) null else "refused by the stack"
                }
            } catch (e: Exception) {
                "${e.javaClass.simpleName}: ${e.message}"
            }

        fun close() {
            // Called under the lock; marking closed first makes an in-flight pump or write
            // callback return at its closed check.
            closed = true
            writer?.removeCallbacks(pumpRunnable)
            pumpScheduled = false
            // Unsent frames are dropped and only counted for the log.
            val pending = queue.clear()

            if (pending > 0) DevicesLog.i("connection closed with $pending unsent commands for $address")
            val g = gatt
            gatt = null
            writeChar = null
            // disconnect and close are guarded separately, so a failing disconnect still lets
            // close run.
            if (g != null) {
                try { g.disconnect() } catch (e: Exception) { DevicesLog.w("disconnect error $address: ${e.message}") }
                try { g.close() } catch (e: Exception) { DevicesLog.w("close error $address: ${e.message}") }
            }
        }
    }

    /**
     * FAILED covers connect errors, a missing FFE1, a drop before ready and a cancelled passive
     * wait; DISCONNECTED covers a ready link that dropped and any disconnect call on a known
     * address.
     */
    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, FAILED }

    /**
     * Calls come from the scan callback, GATT callbacks, the writer thread or the caller of
     * connect and disconnect, never under the controller's lock; an exception thrown from them is
     * logged.
     */
    interface Listener {
        fun onScanResult(address: String, name: String, rssi: Int)
        /**
         * family is non-null only together with CONNECTED.
         */
        fun onConnectionState(state: ConnectionState, address: String, family: LedFamily?)
        /** Called when a queued write was given up after repeated refusals. */
        fun onWriteFailed(address: String)
    }
}
