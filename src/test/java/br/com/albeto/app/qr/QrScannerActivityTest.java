/*
 * Runs QrScannerActivity under Robolectric with StandInCamera showing a generated PNG. When the
 * camera sees the bike's code, the activity finishes with RESULT_OK and the text in EXTRA_QR. Any
 * other QR code only sets a status message, and the activity keeps scanning. Without a camera the
 * status says the camera is unavailable, and a photo picked from the gallery is read instead.
 */
package br.com.albeto.app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.camera.core.StandInCamera;
import br.com.albeto.app.R;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerActivityTest {
    /**
     * Directory for the generated PNGs.
     */
    private final File dir = new File(System.getProperty("java.io.tmpdir"));

    @After
    public void noCamera() {
        // Clears the camera image, so the test that sets none gets no camera.
        System.clearProperty(StandInCamera.IMAGE_PROPERTY);
    }

    /**
     * Unlike an assertion, this returns false after 15 seconds. It idles before each check, so
     * work already queued runs first, and callers wrap it in assertTrue.
     */
    private static boolean runUntil(Activity activity, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    @Test
    public void readsTheBikeQrTheCameraSees() throws Exception {
        // A 480-pixel code filling the whole picture, offset (480 − 480)/3 = 0.
        System.setProperty(StandInCamera.IMAGE_PROPERTY, QrPictures.png(QrPictures.BIKE_QR, 480, 480, dir).getPath());
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        assertTrue(runUntil(activity, activity::isFinishing));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(QrPictures.BIKE_QR, shadow.getResultIntent().getStringExtra(QrScannerActivity.EXTRA_QR));
    }

    @Test
    public void aQrThatIsNotTheBikesIsTold() throws Exception {
        System.setProperty(StandInCamera.IMAGE_PROPERTY, QrPictures.png("https://example.com/app", 480, 480, dir).getPath());
        ActivityController<QrScannerActivity> screen = Robolectric.buildActivity(QrScannerActivity.class).setup();
        QrScannerActivity activity = screen.get();
        TextView status = activity.findViewById(R.id.qr_status);
        String told = activity.getString(R.string.qr_not_bike_qr);
        // getText returns a CharSequence, so contentEquals compares its characters with the
        // expected message.
        assertTrue(runUntil(activity, () -> told.contentEquals(status.getText())));
        // A wrong code leaves the activity open to keep scanning.
        assertFalse(activity.isFinishing());
        // Leaving stops the camera.
        screen.pause().stop().destroy();
    }

    @Test
    public void aPickedPhotoIsReadWithoutACamera() throws Exception {
        // No image property is set, so there is no camera and the status must show the unavailable
        // message.
        QrScannerActivity activity = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.qr_status);
        String unavailable = activity.getString(R.string.qr_camera_unavailable);
        assertTrue(runUntil(activity, () -> unavailable.contentEquals(status.getText())));

        activity.findViewById(R.id.qr_pick_photo).performClick();
        // Picking a photo starts an activity for a result. The test answers that request itself
        // with a file Uri.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        // A phone photo: the code small, off-centre, in a bigger frame.
        File photo = QrPictures.png(QrPictures.BIKE_QR, 1200, 300, dir);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(runUntil(activity, activity::isFinishing));
        assertEquals(QrPictures.BIKE_QR, shadowOf(activity).getResultIntent().getStringExtra(QrScannerActivity.EXTRA_QR));
    }
}
