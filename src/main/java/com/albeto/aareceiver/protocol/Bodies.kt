package com.albeto.aareceiver.protocol

import com.albeto.aareceiver.ReceiverConfig
import com.albeto.aareceiver.TouchPointer
import com.albeto.aareceiver.wire.ProtoWriter
import com.albeto.aareceiver.wire.ProtoWriter.Companion.build

/** Typed (non-service) message bodies. */
internal object Bodies {
    private const val CODEC_PCM = 0x1
    private const val CODEC_H264 = 0x3

    val EMPTY = ByteArray(0)

    /** Version request fields — two u16 (BE) values, major then minor. */
    fun versionRequest(major: Int, minor: Int): ByteArray {
        val body = ByteArray(4)
        // Only the low 16 bits of each value are sent, because toByte drops the rest. Example:
        // major 1, minor 7 gives 00 01 00 07.
        body[0] = (major ushr 8).toByte()
        body[1] = major.toByte()
        body[2] = (minor ushr 8).toByte()
        body[3] = minor.toByte()
        return body
    }

    /** Status body: int32 status = 1. */
    fun status(status: Int): ByteArray = build { int_(1, status) }

    /** Ping request / response: timestamp = 1 (varint). */
    fun pingRequest(timestamp: Long): ByteArray = build { varint(1, timestamp) }
    /**
     * The layout matches pingRequest, so a response can carry a request's timestamp unchanged.
     */
    fun pingResponse(timestamp: Long): ByteArray = build { varint(1, timestamp) }

    /** Navigation focus: int32 focus kind = 1. */
    fun navigationFocus(kind: Int): ByteArray = build { int_(1, kind) }

    /** Shutdown request: int32 reason = 1. */
    fun shutdownRequest(reason: Int): ByteArray = build { int_(1, reason) }

    /** Audio focus response: int32 focus state = 1. */
    fun audioFocus(state: Int): ByteArray = build { int_(1, state) }

    /** Driving status: message 13 carrying the restriction bits in field 1. */
    fun drivingStatus(restrictions: Int): ByteArray = build {
        message(13) { int_(1, restrictions) }
    }

    /** Night mode: message 10 carrying bool = 1. */
    fun night(night: Boolean): ByteArray = build {
        message(10) { bool(1, night) }
    }

    /**
     * Media configuration: field 1 = 2, max unacknowledged = 2, field 3 = 0.
     */
    fun mediaConfig(maxUnacknowledged: Int): ByteArray = build {
        int_(1, 2)
        int_(2, maxUnacknowledged)
        int_(3, 0)
    }

    /**
     * Video focus: mode = 1, unsolicited = 2.
     */
    fun videoFocus(mode: Int, unsolicited: Boolean): ByteArray = build {
        int_(1, mode)
        bool(2, unsolicited)
    }

    /**
     * Media ack: [epoch] = 1, [count] = 2.
     */
    fun mediaAck(epoch: Int, count: Int): ByteArray = build {
        int_(1, epoch)
        int_(2, count)
    }

    /**
     * Microphone response: status = 1, epoch = 2.
     */
    fun microphoneResponse(status: Int, epoch: Int): ByteArray = build {
        int_(1, status)
        int_(2, epoch)
    }

    /**
     * Microphone data: an 8-byte big-endian timestamp followed by the raw PCM
     * bytes `pcm[offset until offset + length]`.
     */
    fun microphoneData(timestampMicros: Long, pcm: ByteArray, offset: Int, length: Int): ByteArray {
        // The body is the 8-byte timestamp plus length bytes. Example: length 320 gives a 328-byte
        // body, and length 0 gives the timestamp alone. arraycopy throws if offset + length runs
        // past pcm.
        val body = ByteArray(8 + length)
        putLong(body, 0, timestampMicros)
        System.arraycopy(pcm, offset, body, 8, length)
        return body
    }

    /**
     * Input report with a single key event: timestamp = 1 (varint), key events
     * = 4, keys = 1, key code = 1, down = 2, meta state = 3, long press = 4.
     */
    fun keyEvent(timestampMicros: Long, keyCode: Int, down: Boolean): ByteArray = build {
        varint(1, timestampMicros)
        message(4) {
            message(1) {
                int_(1, keyCode)
                bool(2, down)
                // Meta state and long press are always written, always as 0 and false.
                int_(3, 0)
                bool(4, false)
            }
        }
    }

    /**
     * Input report with one relative event: relative events = 6, event = 1,
     * key code = 1, [delta] = 2.
     */
    fun relativeEvent(timestampMicros: Long, keyCode: Int, delta: Int): ByteArray = build {
        varint(1, timestampMicros)
        message(6) {
            message(1) {
                int_(1, keyCode)
                int_(2, delta)
            }
        }
    }

    /**
     * Input report touch event = 3: per-pointer x/y/id, plus
     * action index and action.
     */
    fun touchEvent(
        timestampMicros: Long,
        pointers: List<TouchPointer>,
        actionIndex: Int,
        action: Int,
    ): ByteArray = build {
        varint(1, timestampMicros)
        message(3) {
            // Each pointer is its own repeated field-1 entry, in list order. An empty list still
            // writes the action index and action.
            for (p in pointers) {
                message(1) {
                    int_(1, p.x)
                    int_(2, p.y)
                    int_(3, p.id)
                }
            }
            int_(2, actionIndex)
            int_(3, action)
        }
    }

    /**
     * The receiver announcement: one service entry per channel, then the
     * head-unit identity fields.
     */
    fun announcement(config: ReceiverConfig): ByteArray {
        val identity = config.identity
        return build {
            // Each service is a repeated field-1 entry. Sensors, video and input are always
            // present, in that order, ahead of the optional services.
            message(1) {
                int_(1, config.sensors.channel)
                message(2) {
                    // One nested entry per sensor type.
                    for (type in config.sensors.types) {
                        message(1) { int_(1, type) }
                    }
                }
            }
            message(1) {
                val v = config.video
                int_(1, v.channel)
                message(3) {
                    int_(1, CODEC_H264)
                    int_(2, 0)
                    message(4) {
                        int_(1, v.resolution.code)
                        int_(2, v.frameRate.code)
                        int_(3, v.marginWidth)
                        int_(4, v.marginHeight)
                        int_(5, v.density)
                        // The H.264 codec value is written twice: in field 1 of message 3 and in
                        // field 10 of the nested configuration.
                        int_(10, CODEC_H264)
                    }
                    bool(5, v.availableInCall)
                }
            }
            message(1) {
                int_(1, config.input.channel)
                message(4) {
                    // Each key code is its own repeated field 1, and an empty list writes none.
                    for (code in config.input.keyCodes) int_(1, code)
                    // Without a touch screen, message 2 is left out entirely.
                    config.input.touchScreen?.let { t ->
                        message(2) {
                            int_(1, t.width)
                            int_(2, t.height)
                        }
                    }
                }
            }
            // A null optional service writes no entry at all, so its channel is never announced.
            config.audioSink?.let { a ->
                message(1) {
                    int_(1, a.channel)
                    message(3) {
                        int_(1, CODEC_PCM)
                        int_(2, a.streamKind)
                        message(3) {
                            audioConfiguration(
                                sampleRate = a.sampleRate,
                                bits = a.bitsPerSample,
                                channels = a.channelCount,
                            )
                        }
                    }
                }
            }
            // Microphone (audio input back to the head unit).
            config.microphone?.let { m ->
                message(1) {
                    int_(1, m.channel)
                    message(5) {
                        int_(1, CODEC_PCM)
                        message(2) {
                            audioConfiguration(
                                sampleRate = m.sampleRate,
                                bits = m.bitsPerSample,
                                channels = m.channelCount,
                            )
                        }
                    }
                }
            }
            config.navigation?.let { n ->
                message(1) {
                    int_(1, n.channel)
                    message(8) {
                        int_(1, n.minIntervalMs)
                        int_(2, n.kind)
                    }
                }
            }
            // The identity fields follow every service entry. Field 13 is never written.
            string(2, identity.vehicleMake)
            string(3, identity.vehicleModel)
            string(4, identity.vehicleYear)
            string(5, identity.vehicleId)
            int_(6, identity.driverPosition)
            string(7, identity.headUnitMake)
            string(8, identity.headUnitModel)
            string(9, identity.softwareBuild)
            string(10, identity.softwareVersion)
            bool(11, identity.canPlayNativeMediaDuringVoiceRecognition)
            bool(12, identity.hideProjectedClock)
            string(14, identity.displayName)
            // Message 17 repeats the identity strings in fields 1–8.
            message(17) {
                // The order here differs from fields 2–10: the head-unit make and model come
                // before the vehicle fields.
                string(1, identity.headUnitMake)
                string(2, identity.headUnitModel)
                string(3, identity.vehicleMake)
                string(4, identity.vehicleModel)
                string(5, identity.vehicleYear)
                string(6, identity.softwareBuild)
                string(7, identity.vehicleId)
                string(8, identity.softwareVersion)
            }
        }
    }

    /** Audio configuration: sample rate = 1, bits per sample = 2, channel count = 3. */
    private fun ProtoWriter.audioConfiguration(sampleRate: Int, bits: Int, channels: Int) {
        int_(1, sampleRate)
        int_(2, bits)
        int_(3, channels)
    }

    /** Writes [value] as 8 big-endian bytes at [offset]. */
    fun putLong(target: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            // For i = 0 the shift is 56, so the most significant byte comes first. Example:
            // 0x0102030405060708 is stored as 01 02 … 08.
            target[offset + i] = (value ushr (56 - i * 8)).toByte()
        }
    }

    /** Reads 8 big-endian bytes at [offset]. */
    fun getLong(source: ByteArray, offset: Int): Long {
        var result = 0L
        for (i in 0 until 8) {
            // The 0xFF mask stops sign extension. Without it a byte such as 0x80 would set every
            // higher bit of result.
            result = (result shl 8) or (source[offset + i].toLong() and 0xFF)
        }
        return result
    }
}
