package br.com.albeto.accessory.music

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import br.com.albeto.accessory.LedController
import br.com.albeto.accessory.LedFamily
import br.com.albeto.projection.CrashLog
import br.com.albeto.projection.session.AaAudioTap

/**
 * Foreground service that drives the lights with whatever the phone plays. The source is the
 * phone's own playback (audio capture through [AudioPlaybackCaptureConfiguration]), granted by
 * the `MediaProjection` consent.
 *
 * A health watchdog checks the lights and the captured audio, and stops on its own: after 30 s
 * with none of the selected lights connected, and after 3 min of silence.
 */
class MusicSyncService : Service() {

    companion object {
        const val ACTION_START = "br.com.albeto.music.START"
        const val ACTION_UPDATE = "br.com.albeto.music.UPDATE"
        const val ACTION_STOP = "br.com.albeto.music.STOP"
        const val EXTRA_RESULT_CODE = "resultCode"
        const val EXTRA_RESULT_DATA = "resultData"
        const val EXTRA_MODE = "mode"
        const val EXTRA_SENSITIVITY = "sensitivity"
        const val EXTRA_BAR_STYLE = "barStyle"
        const val EXTRA_EFFECT_FOLLOW = "effectFollow"
        const val EXTRA_ADDRESSES = "addresses"
        const val EXTRA_OUTPUT_DELAY_MS = "outputDelayMs"

        /** Sensitivity set on the light's own bar; the phone's slider stays with the engine. */
        private const val BAR_LIGHT_SENSITIVITY = 100

        private const val SAMPLE_RATE = 48000
        private const val READ_SAMPLES = 1200 // 25 ms at 48 kHz
        private const val WATCH_MS = 1000L
        private const val REST_AFTER_MS = 500L // confirmed silence ~0.5 s until lights fade out
        private const val SILENCE_WARN_MS = 8_000L // 8 s: assume "silent" for the indicator
        private const val SILENCE_STOP_MS = 180_000L // 3 min: lights on but nothing playing, battery
        private const val NO_DEVICES_STOP_MS = 30_000L // 30 s with no light: capture without a sink, battery
        // Minimum gap between bar level writes.
        private const val BAR_MIN_GAP_MS = 90L
        private const val NOTIF_ID = 4711
    }

    private val main = Handler(Looper.getMainLooper())
    private var projection: MediaProjection? = null
    private var record: AudioRecord? = null
    private var thread: Thread? = null

    /**
     * This flag is read by the capture thread, so it is volatile. The main thread is its only
     * writer.
     */
    @Volatile
    private var running = false
    private var silent = false

    @Volatile
    private var silentForMs = 0L

    /** Whether any audio is playing at all. */
    @Volatile
    private var musicActive = false

    /** Since when none of the selected lights is connected; cleared when any one connects. */
    private var noDevicesSince: Long? = null

    /** Whether we already dumped the audio routing when the phone went silent (one dump per silence). */
    private var routingDumpedOnSilence = false

    /** Asks the capture loop for one capture level dump, armed when the watchdog detects silence. */
    @Volatile
    private var reportCaptureLevel = false

    /**
     * Visualizer states move from NOT_STARTED to REQUESTED on the capture thread, and from
     * REQUESTED to RUNNING or UNAVAILABLE on the main thread. The field is volatile because both
     * threads read it.
     */
    private val visualizerTap = VisualizerTap()
    private enum class VisState { NOT_STARTED, REQUESTED, RUNNING, UNAVAILABLE }

    @Volatile
    private var visState = VisState.NOT_STARTED

    @Volatile
    private var mode: MusicMode = MusicMode.PULSE

    @Volatile
    private var sensitivity = 50

    /** One of the five native bar presets (0..4), only read in [MusicMode.BAR]. */
    private var barStyle = MusicSync.DEFAULT_BAR_STYLE

    /** What a light does in [MusicMode.EFFECT] (follows the music or fixed). */
    private var effectFollow = EffectFollow.BRIGHTNESS

    /** Delay applied to the light output, in ms. */
    @Volatile
    private var outputDelayMs = 0

    private var addresses: List<String> = emptyList()

    /** Per-light state sent last. */
    private val sent = HashMap<String, SentLight>()

    /** Whether stream mode was entered per light. */
    private val streaming = HashSet<String>()

    private class EffectDriver(
        val requested: EffectFollow,
        val base: EffectBase,
        val strategy: EffectFollowStrategy,
    )

    /** Lights whose bar style+sensitivity setup was sent this session. */
    private val barReady = HashSet<String>()

    /** Lights already logged as not supporting the bar; it is logged per light, not per frame. */
    private val barFallbackLogged = HashSet<String>()

    /** The effect strategy per light, cached so it is not recreated every frame. */
    private val effectDrivers = HashMap<String, EffectDriver>()

    /** Lights already logged as not supporting the effect; logged per light, not per frame. */
    private val effectFallbackLogged = HashSet<String>()

    /** When the bar level was last sent, to hold the minimum gap between writes. */
    private var lastBarAt = 0L

    /**
     * onStop can come at any time. Posting keeps the shutdown out of the callback itself, and the
     * running check makes it a no-op after our own stop.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // The system revoked the projection.
            main.post { if (running) shutdown("consent_revoked") }
        }
    }

    private val watch = object : Runnable {
        override fun run() {
            if (!running) return
            checkHealth()
            main.postDelayed(this, WATCH_MS)
        }
    }

    private val restRunnable = Runnable {
        if (!running) return@Runnable
        val led = MusicSync.led() ?: return@Runnable
        // BEAT_HUE rests at brightness 30 (0.30 × 100). Every other mode rests at 8.
        val restLevel = if (mode == MusicMode.BEAT_HUE) MusicLightEngine.HUE_FLOOR else MusicLightEngine.PULSE_FLOOR
        addresses.forEach { address ->
            if (!led.isConnected(address)) return@forEach
            // Effect lights take the strategy's rest write, bar lights drop to level 1,
            // the rest dim to a low brightness.
            val family = led.familyOf(address)
            if (mode == MusicMode.EFFECT && family != null &&
                EffectFollowPlan.supports(family.capabilities)
            ) {
                // The driver is dropped so that the next music frame builds a fresh one after the
                // rest write.
                effectDrivers.remove(address)
                led.streamEffect(
                    address,
                    EffectFollowPlan.strategyFor(
                        effectFollow,
                        family.capabilities,
                        led.effectBaseOf(address),
                    ).rest(),
                )
            } else if (mode == MusicMode.BAR && led.supportsMusicBar(address)) {
                // Level at the floor, not a power-off.
                led.streamMusicLevel(address, 1)
            } else {
                led.streamBrightness(address, (100 * restLevel).toInt())
                // Forgetting the sent state forces the next frame to resend both color and
                // brightness.
                sent.remove(address)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Crash handler and log collection for this service.
        CrashLog.install(applicationContext)
        MusicLog.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A stop for a service that is not running just ends it. A null intent falls through
            // to the last branch.
            ACTION_STOP -> if (running) shutdown("user") else stopSelf()
            ACTION_START -> handleStart(intent!!)
            ACTION_UPDATE -> handleUpdate(intent!!)
            else -> if (!running) stopSelf()
        }
        // The system does not recreate the service after killing it; a new start needs fresh
        // consent data.
        return START_NOT_STICKY
    }

    private fun handleStart(intent: Intent) {
        if (running) {
            // Already running: a request just adjusts the configuration.
            handleUpdate(intent)
            return
        }
        try {
            ensureMusicSyncChannel(this, MusicSyncTexts.NOTIFICATION)
            // The foreground service of type media projection is started before getMediaProjection
            // is called, because recent Android versions refuse the projection otherwise. If it
            // throws, nothing else has been set up yet.
            startForeground(
                NOTIF_ID,
                buildNotification(),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            )
        } catch (e: Exception) {
            // startForeground can throw; bail out cleanly instead of throwing in onStartCommand.
            MusicLog.w("startForeground failed: ${e.message}")
            fail("capture_failed")
            return
        }
        applySettings(intent)

        val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
        @Suppress("DEPRECATION")
        val data = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
        } else {
            intent.getParcelableExtra(EXTRA_RESULT_DATA)
        }
        if (data == null) {
            MusicLog.w("start without consent data")
            fail("capture_denied")
            return
        }

        val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = try {
            mgr.getMediaProjection(resultCode, data)
        } catch (e: Exception) {
            MusicLog.w("getMediaProjection failed: ${e.message}")
            null
        }
        if (mp == null) {
            fail("capture_denied")
            return
        }
        projection = mp
        mp.registerCallback(projectionCallback, main)

        val rec = try {
            buildRecord(mp)
        } catch (e: Exception) {
            MusicLog.w("AudioRecord failed: ${e.message}")
            null
        }
        // A record that was built but did not initialize is released here, because it is never
        // stored in the record field.
        if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
            rec?.let { runCatching { it.release() } }
            fail("capture_unsupported")
            return
        }
        record = rec
        // The record is stored before startRecording, so a failure here still lets fail() release
        // it through releaseCapture.
        try {
            rec.startRecording()
        } catch (e: Exception) {
            MusicLog.w("startRecording failed: ${e.message}")
            fail("capture_failed")
            return
        }

        // Running turns true only after every step above succeeded. fail() paths never set it, so
        // shutdown and onDestroy ignore a start that failed.
        running = true
        silent = false
        silentForMs = 0L
        routingDumpedOnSilence = false
        noDevicesSince = null
        streaming.clear()
        barReady.clear()
        barFallbackLogged.clear()
        effectDrivers.clear()
        effectFallbackLogged.clear()
        lastBarAt = 0L
        // Visualizer stays off at start; it is armed only when the capture stays silent.
        visState = VisState.NOT_STARTED
        reportCaptureLevel = false
        musicActive = readMusicActive()
        // The session starts with no stored state per light, so nothing is skipped as unchanged.
        sent.clear() // first frame always forces the color out
        powerOnTargets()
        // Drop AA audio still buffered from a previous session.
        AaAudioTap.drain()
        AaAudioTap.enabled = true

        // The thread receives the record directly because releaseCapture sets the field to null
        // while the loop may still be reading.
        thread = Thread({ captureLoop(rec) }, "music-capture").also { it.start() }
        // The watchdog first runs after one second and then reposts itself every WATCH_MS while
        // running.
        main.postDelayed(watch, WATCH_MS)
        MusicLog.i(
            "start mode=${mode.id} sensitivity=$sensitivity barStyle=$barStyle " +
                "effectFollow=${effectFollow.id} lights=${addresses.size} delay=${outputDelayMs}ms",
        )
        logAudioRouting("start")
        // No reason: the start succeeded.
        publish(null)
    }

    /** Session already running: adjust configuration without restarting capture. */
    private fun handleUpdate(intent: Intent) {
        // The old values are captured before applySettings overwrites them, because the departing
        // lights must be settled in the mode and follow they were driven with.
        val oldAddresses = addresses
        val oldMode = mode
        val oldFollow = effectFollow
        applySettings(intent)
        // When not running, the settings are only stored; they take effect at the next start.
        if (!running) return

        if (addresses != oldAddresses) {
            // Calm the lights that left the selection before forgetting them.
            val gone = oldAddresses - addresses.toSet()
            if (gone.isNotEmpty()) settle(gone, oldMode, oldFollow)
            streaming.retainAll(addresses.toSet())
            barFallbackLogged.retainAll(addresses.toSet())
            effectFallbackLogged.retainAll(addresses.toSet())
            // No lights left: keeping capture on without anything to drive is pointless and
            // hurts the battery, so close the session.
            if (addresses.isEmpty()) {
                MusicLog.i("no light left in the selection")
                shutdown("no_devices")
                return
            }
            powerOnTargets()
        }
        // Force a fresh color out and resend the bar setup.
        sent.clear()
        barReady.clear()
        // Bring the bars back to rest when leaving bar mode.
        if (oldMode == MusicMode.BAR && mode != MusicMode.BAR) restBar(addresses)
        // Leaving effect mode or changing the follow: give the effect back with the old follow.
        if (oldMode == MusicMode.EFFECT &&
            (mode != MusicMode.EFFECT || effectFollow != oldFollow)
        ) {
            // restEffect also ends the stream for every selected light, so the next apply sends
            // beginStream again.
            restEffect(addresses, oldFollow)
            effectFallbackLogged.clear()
        }
        MusicLog.i(
            "update mode=${mode.id} sensitivity=$sensitivity barStyle=$barStyle " +
                "effectFollow=${effectFollow.id} lights=${addresses.size} delay=${outputDelayMs}ms",
        )
        publish(null)
        updateNotification()
    }

    private fun applySettings(intent: Intent) {
        // Only extras that are present change a setting. The address list is replaced as a whole,
        // never merged.
        intent.getStringArrayListExtra(EXTRA_ADDRESSES)?.let { addresses = it.toList() }
        if (intent.hasExtra(EXTRA_MODE)) mode = MusicMode.fromId(intent.getStringExtra(EXTRA_MODE))
        if (intent.hasExtra(EXTRA_SENSITIVITY)) {
            // Sensitivity is clamped to 0..100 and the bar style to 0..4, whatever the sender
            // passed.
            sensitivity = intent.getIntExtra(EXTRA_SENSITIVITY, 50).coerceIn(0, 100)
        }
        if (intent.hasExtra(EXTRA_BAR_STYLE)) {
            barStyle = intent.getIntExtra(EXTRA_BAR_STYLE, MusicSync.DEFAULT_BAR_STYLE).coerceIn(0, 4)
        }
        if (intent.hasExtra(EXTRA_EFFECT_FOLLOW)) {
            effectFollow = EffectFollow.fromId(intent.getStringExtra(EXTRA_EFFECT_FOLLOW))
        }
        if (intent.hasExtra(EXTRA_OUTPUT_DELAY_MS)) {
            outputDelayMs = OutputDelay.resolveMs(intent.getIntExtra(EXTRA_OUTPUT_DELAY_MS, -1))
        }
    }

    private fun buildRecord(mp: MediaProjection): AudioRecord {
        val config = AudioPlaybackCaptureConfiguration.Builder(mp)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        // Room for at least two reads of READ_SAMPLES 16-bit samples.
        val bufferSize = (AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )).coerceAtLeast(READ_SAMPLES * 2) * 2
        // The buffer size above is in bytes. If the platform minimum is below 2400, it becomes
        // 2400 × 2 = 4800 bytes, which is 2400 16-bit samples, two full reads of 1200.
        return AudioRecord.Builder()
            .setAudioFormat(format)
            .setBufferSizeInBytes(bufferSize)
            .setAudioPlaybackCaptureConfig(config)
            .build()
    }

    private fun captureLoop(audioRecord: AudioRecord) {
        val engine = MusicLightEngine(mode, sensitivity)
        val aaEngine = MusicLightEngine(mode, sensitivity)
        val selector = MusicSourceSelector()
        val captureStats = CaptureLevelStats()
        // The loop starts on playback capture, so a source change is logged only when it moves
        // away from it.
        var lastSource = MusicSource.PLAYBACK_CAPTURE
        val delayLine = DelayLine<LightTarget>()
        val levelStats = MusicLevelStats()
        var observedMode = mode
        val buffer = ShortArray(READ_SAMPLES)
        var readErrors = 0
        var visStarted = false
        var lastVisSilent = false
        var restPosted = false
        var visEngine: MusicLightEngine? = null
        while (running) {
            // Settings are written on the main thread; the engines only follow them here.
            syncSettings(engine)
            syncSettings(aaEngine)
            visEngine?.let { syncSettings(it) }

            var n = -1
            try {
                n = audioRecord.read(buffer, 0, buffer.size)
            } catch (_: Exception) {
            }
            // releaseCapture stops the record from the main thread, which makes a blocked read
            // return. This check drops that last buffer instead of processing it after stop.
            if (!running) break
            if (n > 0) {
                val now = SystemClock.elapsedRealtime()
                captureStats.add(buffer, n)
                // This is a one-shot request: the flag is cleared here before the dump, so the
                // watchdog gets one summary per arming.
                if (reportCaptureLevel) {
                    reportCaptureLevel = false
                    MusicLog.i(captureStats.summary())
                    captureStats.reset()
                }
                selector.onCapture(Pcm.rms(buffer, n), now)

                val aaAudio = AaAudioTap.drain()
                // AA audio is drained and fed to the selector on every read, whatever the current
                // source, so the selector can switch to it.
                for (chunk in aaAudio) selector.onAa(Pcm.rms(chunk.samples), now)
                // The visualizer is requested at most once per session. REQUESTED blocks further
                // posts, and startVisualizer moves it to RUNNING or UNAVAILABLE. UNAVAILABLE is
                // never retried until releaseCapture resets the state.
                if (visState == VisState.NOT_STARTED && selector.wantsVisualizer(now, musicActive)) {
                    visState = VisState.REQUESTED
                    main.post { startVisualizer() }
                }

                if (visState == VisState.RUNNING) visualizerTap.poll()
                val visWaves = if (visState == VisState.RUNNING) visualizerTap.drain() else emptyList()
                val visSilent = if (visState == VisState.RUNNING) {
                    if (!visStarted) {
                        selector.onVisualizerStarted(now)
                        visStarted = true
                    }
                    for (wave in visWaves) selector.onVisualizer(Pcm.rms(wave.samples), now)
                    val nowSilent = selector.visualizerSilent(now)
                    // Log only the edges.
                    if (nowSilent && !lastVisSilent) {
                        MusicLog.w("visualizer silent (the global mix carries no signal either)")
                    } else if (!nowSilent && lastVisSilent) {
                        MusicLog.i("visualizer has signal")
                    }
                    nowSilent
                } else {
                    // While the visualizer is not running, the last value is carried forward so
                    // the edge logs above fire only on real transitions.
                    lastVisSilent
                }
                silentForMs = selector.silentForMs(now)

                // Confirmed silence ~0.5 s: bring the lights to rest once per silent stretch.
                if (silentForMs >= REST_AFTER_MS) {
                    if (!restPosted) {
                        main.post(restRunnable)
                        restPosted = true
                    }
                } else {
                    restPosted = false
                }
                val source = selector.current(now)
                if (source != lastSource) {
                    val label = when (source) {
                        MusicSource.VISUALIZER -> "visualizer (global mix)"
                        MusicSource.AA_CHANNEL -> "android auto audio channel " + (aaAudio.lastOrNull()?.channel ?: "?")
                        MusicSource.PLAYBACK_CAPTURE -> "playback capture"
                    }
                    MusicLog.i("source: $label")
                }
                // Feed only the engine of the current source.
                var t: LightTarget? = null
                when (source) {
                    MusicSource.AA_CHANNEL -> {
                        for (chunk in aaAudio) {
                            val result = aaEngine.process(
                                chunk.samples,
                                chunk.samples.size,
                                chunk.sampleRate,
                                now,
                            )
                            if (result != null) t = result
                        }
                    }
                    MusicSource.VISUALIZER -> {
                        for (wave in visWaves) {
                            // The visualizer engine is created lazily, with an FFT size taken from
                            // the first wave's length. Later waves reuse that engine whatever
                            // their size.
                            val ve = visEngine ?: MusicLightEngine(
                                mode, sensitivity, VisualizerPcm.fftSizeFor(wave.samples.size),
                            ).also { visEngine = it }
                            val result = ve.process(wave.samples, wave.samples.size, wave.sampleRate, now)
                            if (result != null) t = result
                        }
                    }
                    MusicSource.PLAYBACK_CAPTURE -> {
                        t = engine.process(buffer, n, SAMPLE_RATE, now)
                    }
                }
                // A mode change drops the targets still queued for the old mode.
                if (observedMode != mode) {
                    observedMode = mode
                    delayLine.clear()
                }
                // The delay is read once, so the stats report and the delay line use the same
                // value within this tick.
                val renderDelay = outputDelayMs
                if (t != null) {
                    delayLine.offer(t, now)
                    val activeEngine = when (source) {
                        MusicSource.AA_CHANNEL -> aaEngine
                        MusicSource.VISUALIZER -> visEngine
                        MusicSource.PLAYBACK_CAPTURE -> engine
                    }
                    if (activeEngine != null) {
                        levelStats.add(
                            t.brightness,
                            activeEngine.inputRms(),
                            activeEngine.beatCount(),
                            activeEngine.frameCount(),
                            now,
                        )
                    }
                }
                val sourceName = when (source) {
                    MusicSource.AA_CHANNEL -> "android auto"
                    MusicSource.VISUALIZER -> "visualizer"
                    MusicSource.PLAYBACK_CAPTURE -> "capture"
                }
                levelStats.report(now, sourceName, renderDelay)?.let { MusicLog.i("${mode.id} $it") }
                val delayed = delayLine.poll(now, renderDelay.toLong())
                if (delayed != null) {
                    // apply runs on the main thread. It checks running because shutdown may run
                    // between the post and its execution.
                    main.post { if (running) apply(delayed) }
                }
                lastSource = source
                lastVisSilent = visSilent
                // Only consecutive failures count: a single good read resets the counter. Twenty
                // reads in a row returning zero, an error code or an exception (n stays -1) post
                // one shutdown and end the loop.
                readErrors = 0
            } else {
                // A run of failed reads ends the session.
                if (++readErrors >= 20) {
                    MusicLog.w("read error $n")
                    main.post { if (running) shutdown("capture_failed") }
                    break
                }
            }
        }
    }

    private fun syncSettings(engine: MusicLightEngine) {
        if (engine.mode != mode) engine.mode = mode
        if (engine.sensitivity != sensitivity) engine.sensitivity = sensitivity
    }

    private fun startVisualizer() {
        if (!running || visState != VisState.REQUESTED) return
        MusicLog.i("capture silent for 3 s while music plays \u2014 trying the visualizer (global mix)")
        val err = visualizerTap.start()
        if (err == null) {
            visState = VisState.RUNNING
        } else {
            visState = VisState.UNAVAILABLE
            MusicLog.w("visualizer unavailable: $err")
        }
    }

    /** Whether any app is playing audio at all. */
    private fun readMusicActive(): Boolean = try {
        (getSystemService(AUDIO_SERVICE) as AudioManager).isMusicActive
    } catch (_: Exception) {
        false
    }

    /** Writes one engine target to every selected light, on the main thread. */
    private fun apply(target: LightTarget) {
        val led = MusicSync.led() ?: return
        val brightness = target.brightness
        val isBar = mode == MusicMode.BAR
        val isEffect = mode == MusicMode.EFFECT
        // During confirmed silence, effect lights receive no music writes. They keep the rest
        // write that restRunnable sent.
        val effectRest = isEffect && silentForMs >= REST_AFTER_MS
        val nowMs = SystemClock.elapsedRealtime()
        // Bar levels are throttled to one write per 90 ms. With one target per 25 ms read, writes
        // go out at 0, 100, 200 ms, so every fourth target. lastBarAt only moves when at least one
        // bar light was actually written.
        val sendBar = isBar && nowMs - lastBarAt >= BAR_MIN_GAP_MS
        var barSent = false
        // Pulse target shared by all lights that fall back this tick.
        var pulseFallback: LightTarget? = null
        for (addr in addresses) {
            // A light's state is dropped only if it was streaming. When it reconnects, it gets
            // beginStream, the bar setup and a full color write again.
            if (!led.isConnected(addr)) {
                if (streaming.remove(addr)) {
                    sent.remove(addr)
                    barReady.remove(addr)
                    effectDrivers.remove(addr)
                }
                continue
            }
            // beginStream is sent once per light. It is sent again only after streaming forgets
            // the light on disconnect, restEffect or settle.
            if (streaming.add(addr)) led.beginStream(listOf(addr))

            if (isBar && led.supportsMusicBar(addr)) {
                // Bar setup once per light and session.
                if (barReady.add(addr)) {
                    led.setMusicStyle(addr, barStyle)
                    led.setMusicSensitivity(addr, BAR_LIGHT_SENSITIVITY)
                }
                if (sendBar) {
                    // The bar level never drops below 1, which is also the rest level, so a quiet
                    // frame never powers the bar off.
                    led.streamMusicLevel(addr, brightness.coerceIn(1, 100))
                    barSent = true
                }
                continue
            }
            led.familyOf(addr)?.let { family ->
                if (isEffect && EffectFollowPlan.supports(family.capabilities)) {
                    if (effectRest) return@let
                    effectDriver(led, addr, family).strategy
                        .onMusic(brightness, target.beat, nowMs)?.let { led.streamEffect(addr, it) }
                    return@let
                }
                // Lights without effect or bar support follow the pulse curve instead.
                var writeTarget = target
                if (isEffect) {
                    if (effectFallbackLogged.add(addr)) {
                        MusicLog.i("effect follow not supported by $family: that light follows pulse")
                    }
                    // The pulse fallback target is computed once per call and shared by every
                    // light that falls back. Effect and bar are exclusive, so only one of these
                    // two branches runs.
                    writeTarget = pulseFallback
                        ?: LightTarget(null, MusicLightEngine.pulseBrightnessForLevel(brightness))
                            .also { pulseFallback = it }
                }
                if (isBar) {
                    if (barFallbackLogged.add(addr)) {
                        MusicLog.i("bar not supported by $family: that light follows pulse")
                    }
                    writeTarget = pulseFallback
                        ?: LightTarget(null, MusicLightEngine.pulseBrightnessForLevel(brightness))
                            .also { pulseFallback = it }
                }
                // A light with no entry starts from an empty SentLight, so the plan writes
                // everything on its first frame.
                val st = sent[addr] ?: SentLight()
                val writes = LightWritePlan.plan(writeTarget, st, family.capabilities.color)
                writes.color?.let { led.streamColor(addr, it.r, it.g, it.b) }
                writes.brightness?.let { led.streamBrightness(addr, it) }
                sent[addr] = writes.sent
            }
        }
        if (barSent) lastBarAt = nowMs
    }

    /** Effect driver for a light, rebuilt only when the follow or the effect base changes. */
    private fun effectDriver(led: LedController, address: String, family: LedFamily): EffectDriver {
        val base = led.effectBaseOf(address)
        val driver = effectDrivers[address]
        // The cached driver is kept only while both the requested follow and the light's effect
        // base are unchanged. Any other case builds a new strategy.
        if (driver != null && driver.requested == effectFollow && driver.base == base) return driver
        // If the old strategy rests by pausing, resume the light before replacing it.
        if (driver != null && driver.strategy.rest() is EffectWrite.Paused) {
            led.streamEffect(address, EffectWrite.Paused(false))
        }
        val s = EffectFollowPlan.strategyFor(effectFollow, family.capabilities, base)
        // When the light cannot do the requested follow, the strategy picks another one. This is
        // logged once per light through effectFallbackLogged.
        if (s.follow != effectFollow && effectFallbackLogged.add(address)) {
            MusicLog.i(
                "effect follow ${effectFollow.id} not supported by $family: " +
                    "that light follows ${s.follow.id}",
            )
        }
        return EffectDriver(effectFollow, base, s).also { effectDrivers[address] = it }
    }

    /** Returns the bar lights to level 1. */
    private fun restBar(addresses: Collection<String>) {
        val led = MusicSync.led() ?: return
        addresses.forEach { if (led.supportsMusicBar(it)) led.setMusicLevel(it, 1) }
    }

    /**
     * Peer of [restBar] for the EFFECT mode: ends the stream and restores each supported light
     * with the rest write of the given follow.
     */
    private fun restEffect(addresses: Collection<String>, follow: EffectFollow) {
        val led = MusicSync.led() ?: return
        led.endStream(addresses)
        addresses.forEach { addr ->
            streaming.remove(addr)
            effectDrivers.remove(addr)
            val fam = led.familyOf(addr) ?: return@forEach
            if (!EffectFollowPlan.supports(fam.capabilities)) return@forEach
            led.restoreEffect(
                addr,
                EffectFollowPlan.strategyFor(follow, fam.capabilities, led.effectBaseOf(addr)).rest(),
            )
        }
    }

    /** Light leaving the music: ends the stream, rests it for the mode it was in, and forgets its state. */
    private fun settle(addresses: Collection<String>, mode: MusicMode, followOf: EffectFollow = effectFollow) {
        val led = MusicSync.led() ?: return
        led.endStream(addresses)
        if (mode == MusicMode.BAR) restBar(addresses)
        if (mode == MusicMode.EFFECT) restEffect(addresses, followOf)
        addresses.forEach {
            streaming.remove(it)
            sent.remove(it)
            barReady.remove(it)
        }
    }

    private fun powerOnTargets() {
        val led = MusicSync.led() ?: return
        addresses.forEach { if (led.isConnected(it)) led.setPower(it, true) }
    }

    private fun checkHealth() {
        val now = SystemClock.elapsedRealtime()
        musicActive = readMusicActive()
        val led = MusicSync.led()

        // STOP (A): none of the selected lights connected for 30 s.
        val hasTarget = led != null && addresses.any { led.isConnected(it) }
        if (hasTarget) {
            noDevicesSince = null
        } else {
            // The first tick without a target starts the clock. With a 1 s watchdog, the stop
            // comes on the first tick at least 30 s later. A missing controller counts as no light
            // connected.
            val since = noDevicesSince ?: now.also { noDevicesSince = it }
            if (now - since >= NO_DEVICES_STOP_MS) {
                MusicLog.w("no selected light connected for ${NO_DEVICES_STOP_MS / 1000} s")
                shutdown("no_devices")
                return
            }
        }

        // STOP (B): nothing captured for minutes.
        if (silentForMs >= SILENCE_STOP_MS) {
            MusicLog.w("silence for ${SILENCE_STOP_MS / 60_000} min")
            shutdown("silence")
            return
        }
        // WARN: lights OK, but the captured audio has been silent for a while. It does not stop,
        // it only reports "silent".
        val nowSilent = silentForMs >= SILENCE_WARN_MS
        // The notification and state are updated only on edges. The routing dump and capture level
        // request happen on the first silence of a session only.
        if (nowSilent != silent) {
            silent = nowSilent
            MusicLog.i(if (silent) "captured audio is silent" else "audio is back")
            // Dump the routing and the capture level once per session when it goes silent.
            if (silent && !routingDumpedOnSilence) {
                routingDumpedOnSilence = true
                reportCaptureLevel = true
                logAudioRouting("silent")
            }
            publish(null)
            updateNotification()
        }
    }

    private fun fail(reason: String) {
        MusicLog.w("not started: $reason")
        releaseCapture()
        publishStopped(reason)
        stopForegroundCompat()
        stopSelf()
    }

    private fun shutdown(reason: String) {
        if (!running) return
        // running goes false first, so the capture loop exits and posted apply or shutdown
        // runnables become no-ops. The lights are settled only after capture has been released.
        running = false
        main.removeCallbacks(watch)
        main.removeCallbacks(restRunnable)
        releaseCapture()
        settle(addresses, mode)
        MusicLog.i("stop ($reason)")
        publishStopped(reason)
        stopForegroundCompat()
        stopSelf()
    }

    private fun releaseCapture() {
        AaAudioTap.enabled = false
        visualizerTap.release()
        visState = VisState.NOT_STARTED
        val localRec = record
        record = null
        try { localRec?.stop() } catch (_: Exception) {}
        // The record is stopped before the join so that a read blocked in the capture loop
        // returns. The join waits at most 300 ms, and the release comes after it so that the loop
        // has normally left read() first.
        try { thread?.join(300) } catch (_: Exception) {}
        thread = null
        try { localRec?.release() } catch (_: Exception) {}
        val localProj = projection
        projection = null
        // The callback is unregistered before stop, so stopping the projection here does not reach
        // onStop.
        try { localProj?.unregisterCallback(projectionCallback) } catch (_: Exception) {}
        try { localProj?.stop() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Destroyed while running: release the capture and hand the lights back.
        if (running) {
            running = false
            main.removeCallbacks(watch)
            main.removeCallbacks(restRunnable)
            releaseCapture()
            settle(addresses, mode)
            MusicLog.i("stop (destroyed)")
            publishStopped("user")
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun publish(reason: String?) {
        MusicSync.publish(
            MusicSyncState(running, mode, sensitivity, barStyle, effectFollow, addresses, silent, reason),
        )
    }

    private fun publishStopped(reason: String) {
        MusicSync.publish(
            MusicSyncState(false, mode, sensitivity, barStyle, effectFollow, addresses, false, reason),
        )
    }

    private fun stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
    }

    /** Logs where the phone routes the media output, to diagnose a silent capture. Read-only. */
    private fun logAudioRouting(trigger: String) {
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val a2dp = outs.filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            val ble = outs.filter {
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET || it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
            MusicLog.i("routing ($trigger): outputs ${outs.joinToString(",") { deviceType(it.type) }.ifEmpty { "none" }}")
            MusicLog.i(RoutingLog.bluetooth(trigger, a2dp.map { deviceType(it.type) }, ble.map { deviceType(it.type) }))
            MusicLog.i(
                "routing ($trigger): media volume ${am.getStreamVolume(AudioManager.STREAM_MUSIC)}/" +
                    "${am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}, music active=${am.isMusicActive}, " +
                    "audio mode=${am.mode}",
            )
            if (Build.VERSION.SDK_INT >= 33) {
                val media = am.getAudioDevicesForAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build(),
                )
                MusicLog.i(
                    "routing ($trigger): media goes to ${media.joinToString(",") { deviceType(it.type) }.ifEmpty { "none" }}",
                )
            }
            val players = am.activePlaybackConfigurations
            if (players.isEmpty()) MusicLog.i("routing ($trigger): no active players")
            // At most six players are logged per dump.
            players.take(6).forEach { pc ->
                val attributes = pc.audioAttributes
                // The player's device is available only from API 30.
                val device = if (Build.VERSION.SDK_INT >= 30) {
                    pc.audioDeviceInfo?.let { deviceType(it.type) } ?: "none"
                } else {
                    "n/a"
                }
                MusicLog.i(
                    "routing ($trigger): player usage=${usageName(attributes.usage)} " +
                        "content=${contentName(attributes.contentType)} capture=${captureName(attributes.allowedCapturePolicy)} " +
                        "device=$device",
                )
            }
        } catch (e: Exception) {
            MusicLog.w("routing ($trigger) unavailable: ${e.message}")
        }
        logOffload(trigger)
    }

    /**
     * Logs, per output format, whether the system reports offloaded and direct playback support
     * for media, plus the related system properties. Read-only queries.
     */
    private fun logOffload(trigger: String) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val formats = listOf(
            "pcm16/48k" to outFormat(AudioFormat.ENCODING_PCM_16BIT, 48000),
            "aac/44k" to outFormat(AudioFormat.ENCODING_AAC_LC, 44100),
            "mp3/44k" to outFormat(AudioFormat.ENCODING_MP3, 44100),
        )
        // Below API 31 only a yes/no offload answer exists. Direct support is queried only from
        // API 33.
        val off = formats.map { (name, fmt) ->
            val v = safe { if (Build.VERSION.SDK_INT >= 31) offloadName(AudioManager.getPlaybackOffloadSupport(fmt, attrs)) else if (AudioManager.isOffloadedPlaybackSupported(fmt, attrs)) "yes" else "no" }
            val d = if (Build.VERSION.SDK_INT >= 33) safe { directName(AudioManager.getDirectPlaybackSupport(fmt, attrs)) } else "n/a"
            "$name offload=$v direct=$d"
        }
        MusicLog.i("routing ($trigger): ${off.joinToString("; ")}")
        val props = listOf(
            "persist.bluetooth.a2dp_offload.disabled",
            "ro.bluetooth.a2dp_offload.supported",
            "persist.vendor.qcom.bluetooth.a2dp_offload_cap",
            "persist.vendor.btstack.enable.splita2dp",
            "audio.offload.disable",
            "vendor.audio.offload.track.enable",
        )
        MusicLog.i("routing ($trigger): props ${props.joinToString(", ") { "$it=${systemProperty(it)}" }}")
    }

    private fun outFormat(encoding: Int, sampleRate: Int): AudioFormat = AudioFormat.Builder()
        .setEncoding(encoding)
        .setSampleRate(sampleRate)
        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
        .build()

    private fun offloadName(v: Int) = when (v) {
        AudioManager.PLAYBACK_OFFLOAD_NOT_SUPPORTED -> "no"
        AudioManager.PLAYBACK_OFFLOAD_SUPPORTED -> "yes"
        AudioManager.PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED -> "gapless"
        else -> "?"
    }

    private fun directName(flags: Int): String = if (flags == AudioManager.DIRECT_PLAYBACK_NOT_SUPPORTED) {
        "no"
    } else {
        buildList {
            if ((flags and AudioManager.DIRECT_PLAYBACK_OFFLOAD_SUPPORTED) != 0) add("offload")
            // The gapless constant is compared with ==, so it is listed only when all of its bits
            // are set. The other flags are tested for any overlapping bit.
            if ((flags and AudioManager.DIRECT_PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED) == AudioManager.DIRECT_PLAYBACK_OFFLOAD_GAPLESS_SUPPORTED) add("gapless")
            if ((flags and AudioManager.DIRECT_PLAYBACK_BITSTREAM_SUPPORTED) != 0) add("bitstream")
        }.joinToString("+").ifEmpty { "flags=$flags" }
    }

    /** Runs a diagnostic query; any exception or error degrades to "?" so the log keeps going. */
    private fun safe(block: () -> String): String = try { block() } catch (_: Throwable) { "?" }

    /**
     * Reads a system property by reflection: an empty value reports "unset", a failure or a
     * non-string result reports "?".
     */
    private fun systemProperty(key: String): String = try {
        // SystemProperties is not public API, so it is reached by reflection and every failure
        // degrades to "?".
        val cls = Class.forName("android.os.SystemProperties")
        val get = cls.getMethod("get", String::class.java)
        (get.invoke(null, key) as? String)?.ifEmpty { "unset" } ?: "?"
    } catch (_: Throwable) {
        "?"
    }

    private fun deviceType(type: Int) = when (type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BT_A2DP"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE_HEADSET"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE_SPEAKER"
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "BLE_BROADCAST"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BT_SCO"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "SPEAKER"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "EARPIECE"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_BUS -> "BUS"
        AudioDeviceInfo.TYPE_HEARING_AID -> "HEARING_AID"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "REMOTE_SUBMIX"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "SPEAKER_SAFE"
        else -> "TYPE_$type"
    }

    private fun usageName(usage: Int) = when (usage) {
        AudioAttributes.USAGE_MEDIA -> "MEDIA"
        AudioAttributes.USAGE_GAME -> "GAME"
        AudioAttributes.USAGE_NOTIFICATION -> "NOTIFICATION"
        AudioAttributes.USAGE_ASSISTANT -> "ASSISTANT"
        AudioAttributes.USAGE_UNKNOWN -> "UNKNOWN"
        AudioAttributes.USAGE_ALARM -> "ALARM"
        AudioAttributes.USAGE_VOICE_COMMUNICATION -> "VOICE_CALL"
        AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE -> "NAVIGATION"
        AudioAttributes.USAGE_ASSISTANCE_SONIFICATION -> "SONIFICATION"
        else -> "USAGE_$usage"
    }

    private fun contentName(content: Int) = when (content) {
        AudioAttributes.CONTENT_TYPE_MUSIC -> "MUSIC"
        AudioAttributes.CONTENT_TYPE_MOVIE -> "MOVIE"
        AudioAttributes.CONTENT_TYPE_SPEECH -> "SPEECH"
        AudioAttributes.CONTENT_TYPE_SONIFICATION -> "SONIFICATION"
        else -> "UNKNOWN"
    }

    private fun captureName(policy: Int) = when (policy) {
        AudioAttributes.ALLOW_CAPTURE_BY_ALL -> "ALL"
        AudioAttributes.ALLOW_CAPTURE_BY_SYSTEM -> "SYSTEM_ONLY"
        AudioAttributes.ALLOW_CAPTURE_BY_NONE -> "NONE"
        else -> "POLICY_$policy"
    }

    private fun buildNotification() = buildMusicSyncNotification(
        this,
        silent,
        MusicSyncTexts.NOTIFICATION,
        MusicSyncService::class.java,
        ACTION_STOP,
    )

    private fun updateNotification() {
        // Once stopped, the notification is not posted again.
        if (!running) return
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIF_ID, buildNotification())
        } catch (_: Exception) {
        }
    }
}
