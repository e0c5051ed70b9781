/*
 * STAND-IN for the phone's hardware video codecs (Robolectric shadows of MediaCodec and EGL14), for the
 * console and the tests. It is not the product's code. Use it with
 * @Config(shadows = {PhoneCodecs.Codec.class, PhoneCodecs.Egl.class}).
 *
 * Robolectric's GL draws nothing, so the picture the compositor draws never reaches this encoder: every
 * unit it hands out carries a plain black frame at the configured size, not the picture. The units are
 * still real H.264, made by the project's own PcmH264Encoder: each swap of an EGL window made from the
 * encoder's input Surface is one unit, the parameter sets (at the configured size) come first, then a key
 * frame; later units are key frames on request (PARAMETER_KEY_REQUEST_SYNC_FRAME) and at the configured
 * interval (KEY_I_FRAME_INTERVAL, on the app's clock), else a small P frame that repeats the last one.
 *
 * The decoder decodes nothing: its input buffers are as large as the app asks (KEY_MAX_INPUT_SIZE), each
 * unit queued gives one output buffer, and rendering that buffer signals a picture to the SurfaceTexture
 * behind the decoder's output Surface, as the platform does.
 */
package stubs.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;
import br.com.albeto.turnbyturn.h264.PcmH264Encoder;
import br.com.albeto.turnbyturn.render.I420Frame;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class PhoneCodecs {
    private PhoneCodecs() {}

    /** Encoders by the input Surface they handed out, and by the EGL windows made from it. */
    private static final Map<Object, Codec> encoders = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implements(MediaCodec.class)
    public static class Codec {
        private static final int INPUT_BUFFERS = 4;
        /** What dequeueOutputBuffer hands out next: a format change or one buffer. */
        private final BlockingQueue<Object> output = new LinkedBlockingQueue<>();
        private final Map<Integer, Unit> held = new ConcurrentHashMap<>();
        private final BlockingQueue<Integer> freeInputs = new LinkedBlockingQueue<>();
        private ByteBuffer[] inputs = new ByteBuffer[0];
        private int nextIndex;
        private boolean encoder;
        private volatile boolean started;
        private MediaFormat outputFormat;
        private Surface outputSurface;
        private Surface inputSurface;
        // The encoder's side.
        private PcmH264Encoder h264;
        private I420Frame plain;
        private long keyIntervalMs;
        private long lastKeyAtMs;
        private boolean parameterSetsSent;
        private volatile boolean keyFrameAsked = true;

        private static final class Unit {
            final int index;
            final ByteBuffer data;
            final int flags;
            final long timeUs;

            Unit(int index, ByteBuffer data, int flags, long timeUs) {
                this.index = index;
                this.data = data;
                this.flags = flags;
                this.timeUs = timeUs;
            }
        }

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            encoder = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            if (encoder) {
                h264 = new PcmH264Encoder(width, height, new PcmH264Encoder.Config());
                plain = new I420Frame(width, height);
                Arrays.fill(plain.getY(), (byte) 16);
                Arrays.fill(plain.getU(), (byte) 128);
                Arrays.fill(plain.getV(), (byte) 128);
                keyIntervalMs = (long) (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).floatValue() * 1000);
                outputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(h264.sps()));
                outputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(h264.pps()));
            } else {
                outputSurface = surface;
                int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : width * height * 3 / 2;
                inputs = new ByteBuffer[INPUT_BUFFERS];
                for (int i = 0; i < INPUT_BUFFERS; i++) inputs[i] = ByteBuffer.allocate(size);
            }
        }

        @Implementation
        protected Surface createInputSurface() {
            if (!encoder || started) throw new IllegalStateException("an input surface is made by a configured encoder before start");
            inputSurface = new Surface(new SurfaceTexture(false));
            encoders.put(inputSurface, this);
            return inputSurface;
        }

        @Implementation
        protected void start() {
            started = true;
            for (int i = 0; i < inputs.length; i++) freeInputs.add(i);
            if (!encoder) output.add(outputFormat);
        }

        @Implementation
        protected void setParameters(Bundle parameters) {
            if (parameters != null && parameters.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyFrameAsked = true;
        }

        /** One swap of a window made from the input surface: one encoded unit of the plain frame. */
        synchronized void encodeFrame() {
            if (!started) return;
            long now = SystemClock.elapsedRealtime();
            if (!parameterSetsSent) {
                parameterSetsSent = true;
                output.add(outputFormat);
                add(concat(h264.sps(), h264.pps()), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
            }
            boolean key = keyFrameAsked || (keyIntervalMs >= 0 && now - lastKeyAtMs >= keyIntervalMs);
            if (key) {
                keyFrameAsked = false;
                lastKeyAtMs = now;
                add(h264.encodeIdr(plain, false), MediaCodec.BUFFER_FLAG_KEY_FRAME, now * 1000);
            } else {
                add(h264.encodeRepeat(), 0, now * 1000);
            }
        }

        private void add(byte[] data, int flags, long timeUs) {
            int index = nextIndex++;
            Unit unit = new Unit(index, data == null ? null : ByteBuffer.wrap(data), flags, timeUs);
            held.put(index, unit);
            output.add(unit);
        }

        @Implementation
        protected int dequeueInputBuffer(long timeoutUs) {
            Integer index = poll(freeInputs, timeoutUs);
            return index == null ? MediaCodec.INFO_TRY_AGAIN_LATER : index;
        }

        @Implementation
        protected ByteBuffer getInputBuffer(int index) {
            return (ByteBuffer) inputs[index].clear();
        }

        @Implementation
        protected void queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            if (!started) throw new IllegalStateException("codec not started");
            boolean end = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if ((size > 0 && (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) || end) {
                add(null, flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM, timeUs);
            }
            freeInputs.add(index);
        }

        @Implementation
        protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            Object next = started ? poll(output, timeoutUs) : null;
            if (next == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
            if (next instanceof MediaFormat) return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            Unit unit = (Unit) next;
            info.set(0, unit.data == null ? 0 : unit.data.capacity(), unit.timeUs, unit.flags);
            return unit.index;
        }

        @Implementation
        protected ByteBuffer getOutputBuffer(int index) {
            Unit unit = held.get(index);
            return unit == null ? null : unit.data;
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            Unit unit = held.remove(index);
            if (unit == null || !render || outputSurface == null) return;
            // The platform calls this when a buffer reaches a SurfaceTexture's queue: its frame listener runs.
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
            if (texture != null) {
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            }
        }

        @Implementation
        protected MediaFormat getOutputFormat() {
            return outputFormat;
        }

        @Implementation
        protected String getName() {
            return encoder ? "c2.standin.avc.encoder" : "c2.standin.avc.decoder";
        }

        @Implementation
        protected void stop() {
            started = false;
            output.clear();
            held.clear();
            freeInputs.clear();
        }

        @Implementation
        protected void release() {
            stop();
            encoders.values().removeIf(codec -> codec == this);
        }

        private static <T> T poll(BlockingQueue<T> queue, long timeoutUs) {
            try {
                return timeoutUs < 0 ? queue.take() : queue.poll(timeoutUs, TimeUnit.MICROSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] joined = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, joined, a.length, b.length);
            return joined;
        }
    }

    /** Robolectric's EGL, plus: a window made from an encoder's input surface feeds that encoder on each swap. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            Codec codec = encoders.get(window);
            if (codec != null) encoders.put(surface, codec);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Codec codec = encoders.get(surface);
            if (codec != null) codec.encodeFrame();
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            encoders.remove(surface);
            return true;
        }
    }
}
