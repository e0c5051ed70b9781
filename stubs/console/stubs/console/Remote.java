// A Bluetooth media remote on the handlebar (a device), with the system's part between it and the app,
// for the console and the tests: the system keeps every media session an app makes (SessionShadow, named
// in the Console's and the tests' @Config) and hands each media key to the active one as
// MediaSessionService does, through the session's callback binder (ISessionCallback.onMediaButton) with
// an ACTION_MEDIA_BUTTON intent carrying the KeyEvent. A press is the key down, held for a moment of
// the app's time, then up; how presses group into a double or triple press is the app's own business.
package stubs.console;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class Remote {
    /** How long a finger holds the button down. */
    private static final long HOLD_MS = 100;
    /** The system's sessions, newest first. */
    private static final List<MediaSession> SESSIONS = new CopyOnWriteArrayList<>();

    private Remote() {}

    /** The system's record of the sessions apps make and release. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject private MediaSession real;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(0, real);
        }

        @Implementation
        protected void release() {
            SESSIONS.remove(real);
            reflector(SessionReflector.class, real).release();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void release();
    }

    /** Presses KEY (NEXT, PREVIOUS, PLAY_PAUSE, HEADSETHOOK, any KeyEvent.KEYCODE_ name): down, held, up. */
    public static void press(WebLayer web, String key) {
        int code = keyCode(key);
        long down = SystemClock.uptimeMillis();
        send(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        for (long end = System.currentTimeMillis() + HOLD_MS; System.currentTimeMillis() < end; ) web.pump(10);
        send(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** One key event to the active media session, as the system sends it; the session runs it on its handler. */
    public static void send(KeyEvent event) {
        MediaSession session = SESSIONS.stream().filter(MediaSession::isActive).findFirst()
                .orElseThrow(() -> new IllegalStateException("no active media session takes media buttons"));
        ISessionCallback binder = ReflectionHelpers.getField(session, "mCbStub");
        try {
            binder.onMediaButton("android", Process.myPid(), Process.SYSTEM_UID,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), 0, null);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int keyCode(String key) {
        for (String name : new String[] {"KEYCODE_MEDIA_" + key, "KEYCODE_" + key, key}) {
            try {
                return KeyEvent.class.getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                // not this name
            }
        }
        throw new IllegalArgumentException("no such key: " + key);
    }
}
