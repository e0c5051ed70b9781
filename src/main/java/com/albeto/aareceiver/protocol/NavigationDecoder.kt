/*
 * Turns protobuf navigation payloads into NextManeuver and ManeuverDistance values, reading each
 * one from a given offset with ProtoReader. Two encodings are handled. Classic messages carry the
 * maneuver kind and the turn side as separate varints, and CLASSIC maps the kind. Newer
 * route-state messages carry one enum, which NEWER maps to both a type and a side. In the reader
 * loops, fields with an unexpected number or wire type are skipped; an enum number with no table
 * entry becomes UNKNOWN, while rawKind keeps the number as received.
 */
package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.ManeuverDistance
import com.albeto.aareceiver.ManeuverType
import com.albeto.aareceiver.NextManeuver
import com.albeto.aareceiver.TurnSide
import com.albeto.aareceiver.wire.ProtoReader

/**
 * Decodes the protobuf navigation messages this receiver acts on: next-maneuver, maneuver-distance,
 * route state, and position.
 */
object NavigationDecoder {
    // --- next-maneuver (two eras) ---

    private val CLASSIC: Map<Int, ManeuverType> = mapOf(
        0 to ManeuverType.UNKNOWN, 1 to ManeuverType.DEPART, 2 to ManeuverType.NAME_CHANGE,
        3 to ManeuverType.SLIGHT_TURN, 4 to ManeuverType.TURN, 5 to ManeuverType.SHARP_TURN,
        6 to ManeuverType.U_TURN, 7 to ManeuverType.ON_RAMP, 8 to ManeuverType.OFF_RAMP,
        9 to ManeuverType.FORK, 10 to ManeuverType.MERGE, 11 to ManeuverType.ROUNDABOUT_ENTER,
        12 to ManeuverType.ROUNDABOUT_EXIT, 13 to ManeuverType.ROUNDABOUT_ENTER_AND_EXIT,
        14 to ManeuverType.STRAIGHT, 16 to ManeuverType.FERRY_BOAT, 17 to ManeuverType.FERRY_TRAIN,
        18 to ManeuverType.DESTINATION,
    )

    /**
     * L, R and U are short aliases that keep the NEWER table rows compact.
     */
    private val L = TurnSide.LEFT
    private val R = TurnSide.RIGHT
    private val U = TurnSide.UNSPECIFIED

    // newer maneuver enum -> (type, side)
    private val NEWER: Map<Int, Pair<ManeuverType, TurnSide>> = mapOf(
        0 to (ManeuverType.UNKNOWN to U), 1 to (ManeuverType.DEPART to U), 2 to (ManeuverType.NAME_CHANGE to U),
        3 to (ManeuverType.KEEP to L), 4 to (ManeuverType.KEEP to R),
        5 to (ManeuverType.SLIGHT_TURN to L), 6 to (ManeuverType.SLIGHT_TURN to R),
        7 to (ManeuverType.TURN to L), 8 to (ManeuverType.TURN to R),
        9 to (ManeuverType.SHARP_TURN to L), 10 to (ManeuverType.SHARP_TURN to R),
        11 to (ManeuverType.U_TURN to L), 12 to (ManeuverType.U_TURN to R),
        13 to (ManeuverType.ON_RAMP to L), 14 to (ManeuverType.ON_RAMP to R),
        15 to (ManeuverType.ON_RAMP to L), 16 to (ManeuverType.ON_RAMP to R),
        17 to (ManeuverType.ON_RAMP to L), 18 to (ManeuverType.ON_RAMP to R),
        19 to (ManeuverType.ON_RAMP to L), 20 to (ManeuverType.ON_RAMP to R),
        21 to (ManeuverType.OFF_RAMP to L), 22 to (ManeuverType.OFF_RAMP to R),
        23 to (ManeuverType.OFF_RAMP to L), 24 to (ManeuverType.OFF_RAMP to R),
        25 to (ManeuverType.FORK to L), 26 to (ManeuverType.FORK to R),
        27 to (ManeuverType.MERGE to L), 28 to (ManeuverType.MERGE to R), 29 to (ManeuverType.MERGE to U),
        30 to (ManeuverType.ROUNDABOUT_ENTER to U), 31 to (ManeuverType.ROUNDABOUT_EXIT to U),
        32 to (ManeuverType.ROUNDABOUT_ENTER_AND_EXIT to U), 33 to (ManeuverType.ROUNDABOUT_ENTER_AND_EXIT to U),
        34 to (ManeuverType.ROUNDABOUT_ENTER_AND_EXIT to U), 35 to (ManeuverType.ROUNDABOUT_ENTER_AND_EXIT to U),
        36 to (ManeuverType.STRAIGHT to U),
        37 to (ManeuverType.FERRY_BOAT to U), 38 to (ManeuverType.FERRY_TRAIN to U),
        39 to (ManeuverType.DESTINATION to U), 40 to (ManeuverType.DESTINATION to U),
        41 to (ManeuverType.DESTINATION to L), 42 to (ManeuverType.DESTINATION to R),
    )

    /** Classic next-maneuver message. */
    fun classicManeuver(message: ByteArray, from: Int): NextManeuver {
        // type and maneuver default to 0, so a message missing them decodes as UNKNOWN with an
        // UNSPECIFIED side; roundabout and exit stay null when absent.
        var type = 0
        var maneuver = 0
        var roundabout: Int? = null
        var exit: Int? = null
        val reader = ProtoReader(message, from)
        // A repeated field overwrites the earlier value, so its last occurrence wins.
        while (reader.next()) {
            // varint fields only
            if (reader.wireType != 0) continue
            when (reader.field) {
                2 -> type = reader.int()
                3 -> maneuver = reader.int()
                5 -> roundabout = reader.int()
                6 -> exit = reader.int()
            }
        }
        // The side comes from field 2: 1 is LEFT, 2 is RIGHT, and 0 or any other number is
        // UNSPECIFIED. For example, type=2 and maneuver=4 give a TURN to the RIGHT.
        val side = when (type) {
            1 -> TurnSide.LEFT
            2 -> TurnSide.RIGHT
            else -> TurnSide.UNSPECIFIED
        }
        // Enums not in CLASSIC (15, or anything above 18) become UNKNOWN. rawKind still carries
        // the number as received.
        val mtype = CLASSIC[maneuver] ?: ManeuverType.UNKNOWN
        return NextManeuver(mtype, side, roundabout, exit, classicForm = true, rawKind = maneuver)
    }

    /** Classic maneuver-distance message. */
    fun classicDistance(message: ByteArray, from: Int): ManeuverDistance {
        // Fields 1 to 4 fill the four ManeuverDistance arguments in order. Field 2 is passed as
        // received, the others are narrowed with toInt, and a missing field gives null.
        val vars = ProtoReader.varints(message, from)
        return ManeuverDistance(
            vars[1]?.toInt(),
            vars[2],
            vars[3]?.toInt(),
            vars[4]?.toInt(),
        )
    }

    /** Newer route-state message -> active route's current maneuver. */
    fun routeStateManeuver(message: ByteArray, from: Int): NextManeuver? {
        // Only the first length-delimited field-1 entry at the top level is examined, because the
        // loop breaks after it; later route entries are ignored.
        val reader = ProtoReader(message, from)
        while (reader.next()) {
            // wire type 2 = length-delimited
            if (reader.field != 1 || reader.wireType != 2) continue
            val route = reader.message()
            // Inside that route, the first length-delimited field-1 sub-message is taken as the
            // current maneuver and returned at once.
            while (route.next()) {
                if (route.field != 1 || route.wireType != 2) continue
                var roundabout: Int? = null
                var exit: Int? = null
                // nav defaults to 0, which NEWER maps to UNKNOWN with no side; for example, nav=8
                // gives a TURN to the RIGHT and nav=29 gives a MERGE with no side.
                var nav = 0
                val cur = route.message()
                while (cur.next()) {
                    if (cur.wireType != 0) continue
                    when (cur.field) {
                        1 -> nav = cur.int()
                        2 -> roundabout = cur.int()
                        3 -> exit = cur.int()
                    }
                }
                // An enum outside 0..42 yields UNKNOWN with no side, but rawKind keeps the
                // received value.
                val (mtype, side) = NEWER[nav] ?: (ManeuverType.UNKNOWN to U)
                return NextManeuver(mtype, side, roundabout, exit, classicForm = false, rawKind = nav)
            }
            // Reached only when the first route holds no current-maneuver entry; the function then
            // returns null instead of checking later routes.
            break
        }
        return null
    }

    /** Newer position message -> distance to the next maneuver, if present. */
    fun positionDistance(message: ByteArray, from: Int): ManeuverDistance? {
        // The first length-delimited field-1 entry decides the result, and a message without one
        // yields null.
        val reader = ProtoReader(message, from)
        while (reader.next()) {
            if (reader.field != 1 || reader.wireType != 2) continue
            val dist = reader.message()
            var meters: Int? = null
            var seconds: Long? = null
            var scale: Int? = null
            while (dist.next()) {
                // Field 1 is a nested message holding meters (field 1) and scale (field 3); other
                // fields and wire types are skipped.
                when {
                    dist.field == 1 && dist.wireType == 2 -> {
                        val d = dist.message()
                        while (d.next()) {
                            if (d.wireType != 0) continue
                            when (d.field) {
                                1 -> meters = d.int()
                                3 -> scale = d.int()
                            }
                        }
                    }
                    // seconds takes the raw varint rather than going through int().
                    dist.field == 2 && dist.wireType == 0 -> seconds = dist.varint()
                }
            }
            // The third ManeuverDistance value is always null here because this decoder reads
            // nothing for it; any field left unset is null as well.
            return ManeuverDistance(meters, seconds, null, scale)
        }
        return null
    }
}
