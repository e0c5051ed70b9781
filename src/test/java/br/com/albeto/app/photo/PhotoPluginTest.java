/*
 * Runs the Photo plugin's take call end to end under Robolectric. For each call the web layer
 * sends take and the test answers the permission prompt. It then builds the PhotoCaptureActivity
 * the plugin started, waits for it to finish and hands its result back to the plugin. Finally it
 * checks the resolved data URL or the rejection code. StandInCamera takes the picture to show from
 * a system property: each test sets it and the After method clears it.
 */
package br.com.albeto.app.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import androidx.camera.core.StandInCamera;
import androidx.camera.view.PreviewView;
import br.com.albeto.app.R;
import br.com.albeto.app.qr.QrPictures;
import br.com.albeto.app.qr.QrScannerRules;
import br.com.albeto.app.qr.ZxingReader;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stubs.console.WebLayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPluginTest {
    /**
     * The resolved dataUrl must begin with this prefix, and its length is cut off before the rest
     * is Base64-decoded.
     */
    private static final String JPEG_URL = "data:image/jpeg;base64,";

    @After
    public void noCamera() {
        // Clearing the property means a test that sets none sees a phone with no camera.
        System.clearProperty(StandInCamera.IMAGE_PROPERTY);
    }

    /**
     * Idles the main looper every 20 ms until the condition holds and throws after 15 seconds.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the screen the plugin started, as the system would. */
    private static PhotoCaptureActivity open(WebLayer web) {
        // getNextStartedActivity consumes the recorded intent, so open is called once for each
        // take that reaches the screen.
        Intent started = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(PhotoCaptureActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PhotoCaptureActivity.class, started).setup().get();
    }

    /** Hands the screen's result back to the plugin once it finished. */
    private static void finish(WebLayer web, Activity screen) throws InterruptedException {
        // The result code and intent are read only after the screen is finishing, because the
        // plugin gets nothing before then.
        runUntil(screen::isFinishing);
        web.answerActivity(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void takeResolvesWithThePictureTheCameraSees() throws Exception {
        // The PNG is 2000×2000 and the code fills all of it, because with codeSide equal to side
        // the offset (2000 − 2000)/3 is 0.
        File picture = QrPictures.png(QrPictures.BIKE_QR, 2000, 2000, new File(System.getProperty("java.io.tmpdir")));
        System.setProperty(StandInCamera.IMAGE_PROPERTY, picture.getPath());
        WebLayer web = WebLayer.start();
        WebLayer.Answer answer = web.send("Photo", "take", "{}");
        web.answerPermissions(true);
        PhotoCaptureActivity screen = open(web);
        PreviewView preview = screen.findViewById(R.id.photo_preview);
        // The preview shows a bitmap once the camera delivers a frame. A width of 2000 shows that
        // the full picture reached it.
        runUntil(() -> preview.getBitmap() != null);
        assertEquals(2000, preview.getBitmap().getWidth());

        screen.findViewById(R.id.photo_shutter).performClick();
        finish(web, screen);
        web.await(answer, 15_000);
        String url = answer.data.getString("dataUrl");
        assertTrue(url.startsWith(JPEG_URL));
        byte[] jpeg = Base64.decode(url.substring(JPEG_URL.length()), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Scaled to the longest side allowed, and still the picture the camera saw.
        assertEquals(PhotoCaptureRules.MAX_SIDE, photo.getWidth());
        int[] argb = new int[photo.getWidth() * photo.getHeight()];
        photo.getPixels(argb, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
        // Turning the pixels back into luminance and reading the code checks that scaling and JPEG
        // compression kept the picture readable.
        assertEquals(QrPictures.BIKE_QR, ZxingReader.read(QrScannerRules.luminanceFromArgb(argb), photo.getWidth(), photo.getHeight()));
        // The capture file has been removed by the time the answer resolves.
        assertFalse(PhotoCaptureActivity.captureFile(web.activity).exists());
    }

    @Test
    public void deniedMissingCameraAndCancelRejectWithTheirCodes() throws Exception {
        WebLayer web = WebLayer.start();
        WebLayer.Answer denied = web.send("Photo", "take", "{}");
        // Denying the permission rejects at once with camera_permission; no screen is opened.
        web.answerPermissions(false);
        assertEquals("camera_permission", denied.code);

        // No picture given to the run: the phone has no back camera.
        WebLayer.Answer noCamera = web.send("Photo", "take", "{}");
        web.answerPermissions(true);
        finish(web, open(web));
        assertEquals("camera_unavailable", web.await(noCamera, 5_000).code);

        System.setProperty(StandInCamera.IMAGE_PROPERTY,
                QrPictures.png("moto", 200, 200, new File(System.getProperty("java.io.tmpdir"))).getPath());
        // No permission answer is given this time; the grant from the earlier call in this test
        // still applies.
        WebLayer.Answer cancelled = web.send("Photo", "take", "{}");
        PhotoCaptureActivity screen = open(web);
        // The cancel button ends the screen, and the call rejects with the code cancelled.
        screen.findViewById(R.id.photo_cancel).performClick();
        finish(web, screen);
        assertEquals("cancelled", web.await(cancelled, 5_000).code);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // as the console runs: its decoder makes a bitmap of anything
    public void aFileThatIsNoPictureIsACameraThatFailsToOpen() throws Exception {
        // A text file given as the camera image makes the camera count as failing to open, so take
        // rejects with camera_unavailable rather than capture_failed.
        File text = File.createTempFile("not-a-picture", ".txt");
        Files.write(text.toPath(), "moto".getBytes("UTF-8"));
        System.setProperty(StandInCamera.IMAGE_PROPERTY, text.getPath());
        WebLayer web = WebLayer.start();
        WebLayer.Answer answer = web.send("Photo", "take", "{}");
        web.answerPermissions(true);
        finish(web, open(web));
        assertEquals("camera_unavailable", web.await(answer, 5_000).code);
    }
}
