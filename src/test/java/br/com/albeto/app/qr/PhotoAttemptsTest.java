/*
 * Checks PhotoAttempts, which prepares a still photo for QR reading by trying a planned list of
 * attempts. It checks that the plan holds no duplicates and starts with the whole picture, that
 * the grid is ordered from the centre, and the pixel geometry of rotate, crop and downscale. It
 * also checks that a light-on-dark code is read only by the inverted process. The last test
 * applies each planned attempt in order, as a reader would, and stops at the first successful
 * read.
 */
package br.com.albeto.app.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class PhotoAttemptsTest {
    @Test
    public void planStartsWholeAndCoversTheGridCentreFirst() {
        List<PhotoAttempts.Attempt> plan = PhotoAttempts.plan(4000, 3000);
        // A set of the same size as the list shows that the plan holds no duplicate attempts.
        assertEquals(new HashSet<>(plan).size(), plan.size());
        assertEquals("whole side=0 rot=0 NORMAL", plan.get(0).toString());
        List<double[]> grid = PhotoAttempts.grid(4000, 3000);
        // A 4000×3000 picture gives 5 columns × 3 rows = 15 cells. The first cell is the one
        // nearest the centre, at x 1500/4000 and y 750/3000 = 0.25.
        assertEquals(15, grid.size());
        // Columns 0, 750, 1500, 2250, 2500 and rows 0, 750, 1500: the cell at (1500, 750) is nearest the centre.
        assertEquals(1500 / 4000.0, grid.get(0)[0], 1e-9);
        assertEquals(0.25, grid.get(0)[1], 1e-9);
    }

    @Test
    public void geometryKeepsPixelsWhereTheyBelong() {
        PhotoAttempts.Luminance frame = new PhotoAttempts.Luminance(new byte[] {1, 2, 3, 4, 5, 6}, 3, 2);
        // Turning the 3×2 frame [1 2 3 / 4 5 6] clockwise gives width 2 with a first row of 4, 1.
        PhotoAttempts.Luminance turned = PhotoAttempts.rotate90(frame);
        assertEquals(2, turned.width);
        assertEquals(4, turned.px[0]);
        assertEquals(1, turned.px[1]);
        // A crop starting a third of the way across and halfway down, two thirds wide and half
        // high, keeps the bottom-right pixels 5 and 6.
        PhotoAttempts.Luminance crop = PhotoAttempts.crop(frame, 1 / 3.0, 0.5, 2 / 3.0, 0.5);
        assertEquals("[5, 6]", java.util.Arrays.toString(crop.px));
        // The 2×2 block 0, 4, 2, 2 averages to 2.
        assertEquals(2, PhotoAttempts.downscale(new PhotoAttempts.Luminance(new byte[] {0, 4, 2, 2}, 2, 2), 1).px[0]);
    }

    @Test
    public void aLightOnDarkCodeIsReadOnlyInverted() {
        byte[] code = QrPictures.luminance(QrPictures.BIKE_QR, 400, 400, 0, 0);
        // Inverting each gray value makes the code light on dark.
        for (int i = 0; i < code.length; i++) code[i] = (byte) (255 - (code[i] & 0xFF));
        PhotoAttempts.Luminance photo = new PhotoAttempts.Luminance(code, 400, 400);
        String read = null;
        PhotoAttempts.Attempt reader = null;
        for (PhotoAttempts.Attempt attempt : PhotoAttempts.plan(400, 400)) {
            PhotoAttempts.Luminance frame = PhotoAttempts.prepare(photo, attempt);
            read = ZxingReader.read(PhotoAttempts.applyProcess(frame, attempt.process), frame.width, frame.height);
            if (read != null) {
                reader = attempt;
                break;
            }
        }
        // The unchanged inverted picture cannot be read, so the read above comes from the INVERTED
        // process.
        assertNull(ZxingReader.read(code, 400, 400));
        assertEquals(QrPictures.BIKE_QR, read);
        assertEquals(PhotoAttempts.Process.INVERTED, reader.process);
    }
}
