package com.albeto.aareceiver

/**
 * Static receiver configuration.
 *
 * Every announced service channel must lie in 1..255 and be distinct;
 * optional services ([audioSink], [microphone], [navigation]) are only
 * announced when present. Protocol versions must fit in 16 bits.
 */
data class ReceiverConfig(
    val tls: TlsConfig,
    val video: VideoConfig,
    val identity: HeadUnitIdentity = HeadUnitIdentity(),
    val sensors: SensorConfig = SensorConfig(),
    val input: InputConfig = InputConfig(),
    val audioSink: AudioSinkConfig? = AudioSinkConfig(),
    val microphone: MicrophoneConfig? = MicrophoneConfig(),
    val navigation: NavigationConfig? = NavigationConfig(),
    val timings: ProtocolTimings = ProtocolTimings(),
    val limits: ProtocolLimits = ProtocolLimits(),
    val ackTiming: AckTiming = AckTiming.FIRST_FRAGMENT,
    val videoRecovery: VideoRecoveryConfig = VideoRecoveryConfig(),
    val stalePicture: StalePictureConfig = StalePictureConfig(),
    val versionMajor: Int = 1,
    val versionMinor: Int = 2,
    /** Diagnostic flag for dumping decrypted control-plane plaintext. */
    val dumpControlPlaintext: Boolean = false,
) {
    val announcedChannels: Set<Int>

    init {
        // Absent optional services drop out here, so they are neither range-checked nor announced.
        val serviceChannels = listOfNotNull(
            sensors.channel,
            video.channel,
            input.channel,
            audioSink?.channel,
            microphone?.channel,
            navigation?.channel,
        )
        require(serviceChannels.all { it in 1..0xFF }) { "service channels must be in 1..255" }
        // A repeated channel shrinks the set, so six channels with one repeat give a set of five
        // and fail.
        require(serviceChannels.toSet().size == serviceChannels.size) {
            "service channels must be distinct"
        }
        // Both versions must fit in 16 bits, so 65536 is rejected.
        require(versionMajor in 0..0xFFFF && versionMinor in 0..0xFFFF)
        // Only present services appear, and duplicates were already rejected above.
        announcedChannels = serviceChannels.toSet()
    }
}
