// Stand-in for a BLE LED strip controller (a device, not the app's code); see the class KDoc.
package stubs.ledstrip

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.io.PrintStream
import java.util.UUID

/**
 * STAND-IN for a cheap BLE LED strip controller (a device, not the app's code). It lives behind
 * Robolectric's Bluetooth shadows: it advertises [name] (so the app picks the family from it),
 * offers service FFE0 with the write characteristic FFE1, and decodes every 9-byte frame written to
 * it with the byte layout of its own family into its state (power, colour, brightness, effect…),
 * which it prints as one line per frame to [out].
 *
 * The layouts are the strip's side of the wire: lead/end bytes 7E..EF (LEDBLE, LEDLIGHT, LEDCAR,
 * LEDSTAGE; LEDBLE-03/04/05 without the FF after 7E), 7D..DF (LEDSMART), 7A..AF (LEDSUN),
 * 70..0F (LEDLIKE), 7B..BF (LEDCAR-01/02, LEDDMX). A frame in another layout is printed as not
 * understood and leaves the state alone.
 */
class LedStrip @JvmOverloads constructor(
    val name: String, val address: String, private val out: PrintStream = System.out,
) {
    /** Every frame received, in order (read by the test thread while the link writes). */
    val frames: MutableList<ByteArray> = java.util.concurrent.CopyOnWriteArrayList()
    /** The decoded state, in the order the keys were first set. */
    val state = LinkedHashMap<String, Any>()

    private val upper = name.uppercase()
    private val lead: Int
    private val end: Int

    init {
        val (l, e) = when {
            upper.startsWith("LEDSMART") -> 0x7D to 0xDF
            upper.startsWith("LEDSUN") -> 0x7A to 0xAF
            upper.startsWith("LEDLIKE") -> 0x70 to 0x0F
            upper.startsWith("LEDCAR-01-") || upper.startsWith("LEDCAR-02-") || "LEDDMX" in upper -> 0x7B to 0xBF
            else -> 0x7E to 0xEF
        }
        lead = l; end = e
    }

    /**
     * Switches the strip on: from now on a scan of [context]'s adapter finds it (also a scan that
     * is already running), and a GATT connection to [address] reaches it.
     */
    fun appear(context: Context) {
        val adapter = adapter(context)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Handler(Looper.getMainLooper()).post { accept(gatt) } }
        val nameBytes = name.toByteArray()
        val record = ScanRecord.parseFromBytes(byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
        val result = ScanResult(device, record, -52, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        out.println("[ledstrip $name] advertising at $address")
    }

    /** The link drops, as when the strip loses power. */
    fun vanish(context: Context) {
        shadowOf(adapter(context).getRemoteDevice(address)).bluetoothGatts.forEach { shadowOf(it).notifyDisconnection(address) }
    }

    private fun adapter(context: Context): BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(FFE0, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(
            FFE1, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
        shadow.addDiscoverableService(service)
        val app = shadow.gattCallback
        // The shadow keeps only the latest bytes, so the strip listens in on every write.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            @Deprecated("Deprecated in Java")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                @Suppress("DEPRECATION") receive(c.value)
                @Suppress("DEPRECATION") app.onCharacteristicWrite(g, c, status)
            }
        })
        out.println("[ledstrip $name] connected")
        shadow.notifyConnection(address)
    }

    /** Decodes one frame into [state] and prints it. */
    @Synchronized
    fun receive(frame: ByteArray) {
        frames += frame.copyOf()
        val b = frame.map { it.toInt() and 0xFF }
        val hex = b.joinToString(" ") { "%02X".format(it) }
        val ok = b.size == 9 && b[0] == lead && b[8] == end && decode(b)
        out.println("[ledstrip $name] $hex -> " + if (ok) state.toString() else "not understood")
    }

    private fun color(r: Int, g: Int, b: Int) { state["color"] = "#%02X%02X%02X".format(r, g, b) }

    private fun decode(b: List<Int>): Boolean {
        when (lead) {
            0x7E -> if (b[1] == 0xFF) return short(b[2], b.subList(3, 8), colorAt = 1)
                else return short(b[1], b.subList(2, 8), colorAt = 0)
            0x7D -> when (b[1] to b[2]) {
                0x02 to 0x01 -> color(b[4], b[5], b[6])
                0x02 to 0x02 -> state["brightness"] = b[3]
                0x01 to 0x01 -> state["power"] = b[3] == 1
                else -> return false
            }
            0x7A, 0x70 -> when (b[1]) {
                0x02 -> state["brightness"] = b[2]
                0x01 -> state["power"] = b[2] == 1
                else -> return false
            }
            else -> return if (b[1] == 0xFF) dmx(b) else if (b[2] == 0x0E) palette(b[3], b[1], b[4], b[5], b[6], b[7])
                else if (b[1] == 0x00 && b[2] == 0x07) { color(b[3], b[4], b[5]); true }
                else if (b[1] == 0x16) { state["musicStyle"] = b[3]; true }
                else short(b[1], b.subList(2, 8), colorAt = 0)
        }
        return true
    }

    /** cmd 05/07 colour, 01 brightness, 04 power with the value right after the command. */
    private fun short(cmd: Int, v: List<Int>, colorAt: Int): Boolean {
        when (cmd) {
            0x05, 0x07 -> color(v[colorAt], v[colorAt + 1], v[colorAt + 2])
            0x01 -> state["brightness"] = v[0]
            0x04 -> state["power"] = v[0] == 1
            else -> return false
        }
        return true
    }

    /** The shared 7B FF cmd … BF set of the DMX controllers. */
    private fun dmx(b: List<Int>): Boolean {
        when (b[2]) {
            0x01 -> if (b[5] == 0x01) state["musicLevel"] = b[4] else state["brightness"] = b[4]
            0x02 -> state["speed"] = b[3]
            0x03 -> state["effect"] = if (b[3] == 0xFF) "auto" else b[3]
            0x04 -> state["power"] = b[3] == 1
            0x06 -> state["paused"] = b[3] == 0
            0x07 -> color(b[3], b[4], b[5])
            0x0B -> state["musicStyle"] = b[3]
            0x0C -> state["sensitivity"] = b[3]
            0x0D -> state["direction"] = b[3]
            0x0F -> state["cycle"] = true
            0x13 -> { state["customEffect"] = b[3]; state.remove("palette") }
            else -> return false
        }
        return true
    }

    /** 7B slot 0E FE (music palette) / FD (custom palette) r g b total BF: one slot of [total]. */
    private fun palette(kind: Int, slot: Int, r: Int, g: Int, b: Int, total: Int): Boolean {
        val key = when (kind) { 0xFE -> "musicPalette"; 0xFD -> "palette"; else -> return false }
        @Suppress("UNCHECKED_CAST")
        val slots = state.getOrPut(key) { sortedMapOf<Int, String>() } as MutableMap<Int, String>
        slots.keys.removeAll { it > total }
        slots[slot] = "#%02X%02X%02X".format(r, g, b)
        return true
    }

    companion object {
        val FFE0: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        val FFE1: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
    }
}
