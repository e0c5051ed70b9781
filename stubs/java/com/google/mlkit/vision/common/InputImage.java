// Stand-in for ML Kit's InputImage (an AAR on Google's Maven only): the frame's luminance (the Y
// plane of an NV21 buffer or of a YUV_420_888 media image) and its rotation, all the barcode
// stand-in reads.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;
import java.nio.ByteBuffer;

public final class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public static final int IMAGE_FORMAT_YV12 = ImageFormat.YV12;

    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** NV21 and YV12 both start with the full Y plane, row after row. */
    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Unsupported image format " + format);
        }
        if (bytes.length < width * height) throw new IllegalArgumentException("Image buffer too small");
        return new InputImage(bytes, width, height, rotationDegrees);
    }

    /** A YUV_420_888 (or JPEG-free YUV) media image: its first plane, packed tight. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 media images are supported");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int at = row * plane.getRowStride() + col * plane.getPixelStride();
                if (at < buffer.limit()) y[row * width + col] = buffer.get(at);
            }
        }
        return new InputImage(y, width, height, rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** The Y plane, width × height bytes from the start. */
    public byte[] luminance() {
        return luminance;
    }
}
