/*
 * Converts between GeoPoint lists and the encoded polyline text format. encode scales each
 * coordinate by 10^precision, rounds it to a long and writes its delta from the previous point;
 * decode reads the deltas back in the same lat-then-lng order and sums them. Each signed delta is
 * sign-folded and split into 5-bit chunks offset by 63, so both calls must use the same precision.
 */
package br.com.albeto.turnbyturn.route

/** Google encoded polyline algorithm, pure math (no Android classes). */
object EncodedPolyline {

    fun decode(encoded: String, precision: Int = 5): List<GeoPoint> {
        val factor = pow10(precision)
        val out = ArrayList<GeoPoint>()
        var index = 0
        var lat = 0L
        var lng = 0L
        while (index < encoded.length) {
            // Every point takes two values, so a string that ends after a latitude fails the
            // truncation check in readValue.
            val dLat = readValue(encoded, index).also { index = it.second }.first
            val dLng = readValue(encoded, index).also { index = it.second }.first
            lat += dLat
            lng += dLng
            out.add(GeoPoint(lat / factor, lng / factor))
        }
        return out
    }

    fun encode(points: List<GeoPoint>, precision: Int = 5): String {
        val factor = pow10(precision)
        val sb = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        for (p in points) {
            val lat = Math.rint(p.lat * factor).toLong()
            val lng = Math.rint(p.lon * factor).toLong()
            writeValue(sb, lat - lastLat)
            writeValue(sb, lng - lastLng)
            lastLat = lat
            lastLng = lng
        }
        return sb.toString()
    }

    private fun pow10(precision: Int): Double {
        require(precision in 1..9) { "precision $precision" }
        var f = 1.0
        repeat(precision) { f *= 10.0 }
        return f
    }

    private fun readValue(s: String, start: Int): Pair<Long, Int> {
        var result = 0L
        var shift = 0
        var i = start
        while (true) {
            require(i < s.length) { "truncated polyline at $i" }
            val c = s[i].code - 63
            i += 1
            require(c in 0..63) { "bad polyline char at ${i - 1}" }
            result = result or ((c and 0x1F).toLong() shl shift)
            shift += 5
            if (c < 0x20) break
        }
        // The low bit marks a negative value: result 3 decodes to -(1)-1 = -2.
        val value = if (result and 1L != 0L) -(result shr 1) - 1L else result shr 1
        return value to i
    }

    private fun writeValue(sb: StringBuilder, value: Long) {
        var v = value shl 1
        // Mirrors readValue's sign fold: -2 shifts to -4 and inverts to 3.
        if (value < 0) v = v.inv()
        while (v >= 0x20) {
            sb.append(((0x20L or (v and 0x1F)) + 63).toInt().toChar())
            v = v shr 5
        }
        sb.append((v + 63).toInt().toChar())
    }
}
