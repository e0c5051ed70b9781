// Stand-in for ML Kit's BarcodeScanning (an AAR on Google's Maven only, with a native detector):
// the scanner hands the frame's luminance to ZXing (com.google.zxing:core, the real package) and
// answers on a background thread, as ML Kit does. QR codes only, the one format the app asks for;
// every QR code in the frame is returned.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanning {
    private static final ExecutorService DETECTOR = Executors.newCachedThreadPool(run -> {
        Thread thread = new Thread(run, "barcode-detector");
        thread.setDaemon(true);
        return thread;
    });

    private BarcodeScanning() {}

    public static BarcodeScanner getClient() {
        return getClient(new BarcodeScannerOptions.Builder().build());
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        int formats = options.getFormats();
        boolean qr = formats == Barcode.FORMAT_ALL_FORMATS || (formats & Barcode.FORMAT_QR_CODE) != 0;
        return new BarcodeScanner() {
            private volatile boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                Task<List<Barcode>> task = new Task<>();
                if (closed) {
                    task.setException(new IllegalStateException("This detector is already closed!"));
                    return task;
                }
                DETECTOR.execute(() -> {
                    try {
                        task.setResult(qr ? decode(image) : Collections.emptyList());
                    } catch (RuntimeException error) {
                        task.setException(error);
                    }
                });
                return task;
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static List<Barcode> decode(InputImage image) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.luminance(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        List<Barcode> found = new ArrayList<>();
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                found.add(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
            }
        } catch (NotFoundException none) {
            // No code in this frame: an empty list, as ML Kit answers.
        }
        return found;
    }
}
