package br.com.albeto.app.qr;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test pictures: a QR code drawn by ZXing's writer, as luminance or as a PNG for the stand-in camera. */
public final class QrPictures {
    public static final String BIKE_QR = "WIFI:T:WPA;S:CFMOTO-7A21;P:moto-1234;;";

    private QrPictures() {}

    /** side×side gray pixels, the code (with its quiet zone) filling a square of codeSide at (x, y). */
    public static byte[] luminance(String text, int side, int codeSide, int x, int y) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, codeSide, codeSide);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] px = new byte[side * side];
        java.util.Arrays.fill(px, (byte) 200);
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int col = 0; col < matrix.getWidth(); col++) {
                px[(y + row) * side + x + col] = (byte) (matrix.get(col, row) ? 20 : 235);
            }
        }
        return px;
    }

    /** A side×side PNG in dir with the code, codeSide wide, a third of the way in. */
    public static File png(String text, int side, int codeSide, File dir) throws IOException {
        int at = (side - codeSide) / 3;
        byte[] gray = luminance(text, side, codeSide, at, at);
        int[] argb = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            int v = gray[i] & 0xFF;
            argb[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        File file = File.createTempFile("qr-", ".png", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(argb, side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
