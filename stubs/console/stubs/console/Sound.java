// The system's part of music sync that Robolectric leaves out, for the console and the tests: the
// capture consent gives a media projection, the playback capture is a plain record, and what a record
// reads is the run's sound, a 16-bit PCM WAV file (mono or stereo, any rate) played on repeat as mono
// at the capture's 48 kHz. The Console and MusicSyncPluginTest name both shadows in @Config.
package stubs.console;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

public final class Sound {
    private static final int RATE = 48_000;

    private Sound() {}

    /** The consent gives a projection (Robolectric has none): its binder side answers with defaults. */
    @Implements(MediaProjectionManager.class)
    public static class ConsentShadow {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                    : method.getReturnType() == int.class ? 0 : null);
            return new MediaProjection(RuntimeEnvironment.getApplication(), (IMediaProjection) impl);
        }
    }

    /** Playback capture needs the audio policy service; the record reads Robolectric's source instead. */
    @Implements(AudioRecord.Builder.class)
    public static class PlainRecordShadow {
        @Implementation
        protected AudioRecord build() {
            return new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 9_600);
        }
    }

    /** From now on every record reads FILE, its channels mixed, as fast as the app's clock plays it. */
    public static void play(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0;
        short[] pcm = null;
        for (int at = 12; at + 8 <= wav.limit(); ) { // RIFF chunks after "RIFF", size, "WAVE"
            String id = new String(wav.array(), at, 4, "US-ASCII");
            int size = Math.min(wav.getInt(at + 4), wav.limit() - at - 8);
            if (id.equals("fmt ")) {
                channels = wav.getShort(at + 10);
                rate = wav.getInt(at + 12);
                bits = wav.getShort(at + 22);
            } else if (id.equals("data")) {
                pcm = new short[size / 2];
                for (int i = 0; i < pcm.length; i++) pcm[i] = wav.getShort(at + 8 + 2 * i);
            }
            at += 8 + size + (size & 1);
        }
        if (bits != 16 || pcm == null || pcm.length < channels) throw new IOException(file + ": not a 16-bit PCM WAV file");
        short[] samples = pcm;
        int ch = channels, fileRate = rate, frames = pcm.length / channels;
        long[] played = {0}, start = {-1};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, played[0]++) {
                    int frame = (int) (played[0] * fileRate / RATE % frames), sum = 0;
                    for (int c = 0; c < ch; c++) sum += samples[frame * ch + c];
                    data[offset + i] = (short) (sum / ch);
                }
                // A blocking read returns once the sound it gives has played: by the app's clock, which the
                // console moves with the wall time (WebLayer.pump), so the capture keeps the sound's pace.
                if (start[0] < 0) start[0] = SystemClock.uptimeMillis();
                while (blocking && SystemClock.uptimeMillis() < start[0] + played[0] * 1000 / RATE) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return size;
            }
        });
    }
}
