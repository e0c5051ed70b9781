package br.com.albeto.app.qr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

// Everything about re-reading a photo for a QR code except the threads: which frames
// to try, in which order, and how each one is built.
//
// Pure on purpose: no android.* at runtime, so the geometry and the enhancement
// math run in the unit tests.
public final class PhotoAttempts {

  // Longest sides the whole photo is tried at. A side that reaches the photo's own
  // longest edge means the unresized frame (see wholePhoto).
  static final int[] SIDES = {1600, 1000, 640};

  // Grid cells are this fraction of the shorter side.
  static final double GRID_WINDOW = 0.5;
  // Zoom applied to a grid cell.
  static final double GRID_ZOOM = 2.5;
  // Zoom applied to a sharpened grid cell.
  static final double SHARPENED_ZOOM = 2.0;
  // Cap on the side a crop is upscaled to.
  static final int MAX_UPSCALED_SIDE = 1600;

  static final int SHARPEN_RADIUS = 2;
  static final double SHARPEN_STRENGTH = 0.8;

  public enum Process {
    // The raw frame.
    NORMAL,
    // Contrast-mapped luminance.
    GRAY,
    // Inverted contrast map, for light-on-dark codes.
    INVERTED,
  }

  // One frame to produce and read. x/y/w/h are fractions of the photo, so the
  // same plan runs whatever size the photo came in at.
  public static final class Attempt {
    public final double x;
    public final double y;
    public final double w;
    public final double h;
    // Longest side the frame is resized to; 0 leaves it as is.
    public final int side;
    public final int rotation;
    public final boolean sharpen;
    public final Process process;

    Attempt(double x, double y, double w, double h, int side, int rotation, Process process) {
      this(x, y, w, h, side, rotation, false, process);
    }

    Attempt(
        double x,
        double y,
        double w,
        double h,
        int side,
        int rotation,
        boolean sharpen,
        Process process) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.side = side;
      this.rotation = rotation;
      this.sharpen = sharpen;
      this.process = process;
    }

    public boolean whole() {
      // Exact comparison works because plan builds whole frames from the literals 0 and 1.
      return x == 0 && y == 0 && w == 1 && h == 1;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Attempt)) return false;
      Attempt attempt = (Attempt) o;
      return x == attempt.x
          && y == attempt.y
          && w == attempt.w
          && h == attempt.h
          && side == attempt.side
          && rotation == attempt.rotation
          && sharpen == attempt.sharpen
          && process == attempt.process;
    }

    @Override
    public int hashCode() {
      return Objects.hash(x, y, w, h, side, rotation, sharpen, process);
    }

    @Override
    public String toString() {
      String frame =
          whole()
              ? "whole"
              : String.format(
                  Locale.ROOT, "crop(%.2f,%.2f %.2fx%.2f)", x, y, w, h);
      return frame + " side=" + side + " rot=" + rotation + (sharpen ? " sharpen " : " ") + process;
    }
  }

  private PhotoAttempts() {}

  // The frames to try, in order: the whole photo at its own size and at each of
  // SIDES, a contrast-mapped whole photo, a sharpened whole photo, then the grid
  // cells (sharpened and plain, then contrast-mapped), and last the inverted and
  // rotated whole photos and the inverted grid cells.
  public static List<Attempt> plan(int photoWidth, int photoHeight) {
    int longest = Math.max(photoWidth, photoHeight);
    // Frames that come out identical are tried once; the set keeps the order.
    Set<Attempt> attempts = new LinkedHashSet<>();
    attempts.add(wholePhoto(0, longest, 0, Process.NORMAL));
    for (int side : SIDES) attempts.add(wholePhoto(side, longest, 0, Process.NORMAL));
    attempts.add(wholePhoto(1000, longest, 0, Process.GRAY));
    attempts.add(new Attempt(0, 0, 1, 1, 0, 0, true, Process.NORMAL));
    List<double[]> grid = grid(photoWidth, photoHeight);
    for (double[] cell : grid) {
      attempts.add(
          new Attempt(
              cell[0], cell[1], cell[2], cell[3],
              upscaledSide(cell, photoWidth, photoHeight, SHARPENED_ZOOM), 0, true, Process.NORMAL));
      attempts.add(
          new Attempt(
              cell[0], cell[1], cell[2], cell[3],
              upscaledSide(cell, photoWidth, photoHeight, GRID_ZOOM), 0, Process.NORMAL));
    }
    for (double[] cell : grid) {
      attempts.add(
          new Attempt(
              cell[0], cell[1], cell[2], cell[3],
              upscaledSide(cell, photoWidth, photoHeight, GRID_ZOOM), 0, Process.GRAY));
    }
    attempts.add(wholePhoto(1000, longest, 0, Process.INVERTED));
    attempts.add(wholePhoto(1000, longest, 90, Process.GRAY));
    for (double[] cell : grid) {
      attempts.add(
          new Attempt(
              cell[0], cell[1], cell[2], cell[3],
              upscaledSide(cell, photoWidth, photoHeight, GRID_ZOOM), 0, Process.INVERTED));
    }
    return Collections.unmodifiableList(new ArrayList<>(attempts));
  }

  private static Attempt wholePhoto(int side, int longest, int rotation, Process process) {
    // A side at or past the photo's longest edge means the unresized frame.
    int realSide = side <= 0 || side >= longest ? 0 : side;
    return new Attempt(0, 0, 1, 1, realSide, rotation, process);
  }

  // Square cells of GRID_WINDOW of the shorter side, striding at half the window
  // so a code on a cell boundary lands whole in the next. Nearest the centre first.
  static List<double[]> grid(int photoWidth, int photoHeight) {
    List<double[]> cells = new ArrayList<>();
    if (photoWidth <= 0 || photoHeight <= 0) return cells;
    // 4000x3000 gives a 1500 px side, rows at 0, 750, 1500 and columns at 0, 750, 1500, 2250,
    // 2500: 15 cells.
    int side = Math.max(1, (int) Math.round(GRID_WINDOW * Math.min(photoWidth, photoHeight)));
    for (int top : positions(photoHeight, side)) {
      for (int left : positions(photoWidth, side)) {
        cells.add(
            new double[] {
              left / (double) photoWidth,
              top / (double) photoHeight,
              side / (double) photoWidth,
              side / (double) photoHeight,
            });
      }
    }
    // List.sort is stable: cells equally far from the centre keep their row-by-row order.
    cells.sort(
        Comparator.comparingDouble(
            cell -> {
              double dx = cell[0] + cell[2] / 2 - 0.5;
              double dy = cell[1] + cell[3] / 2 - 0.5;
              // Distances are measured in pixels, so fractions on a non-square photo are not
              // weighed unevenly.
              return Math.hypot(dx * photoWidth, dy * photoHeight);
            }));
    return cells;
  }

  // Origins along [0, length) at half-side steps, the last one flush with the end.
  private static int[] positions(int length, int side) {
    if (side >= length) return new int[] {0};
    int step = Math.max(1, side / 2);
    List<Integer> origins = new ArrayList<>();
    // The strict < leaves out any origin at or past length - side, so the flush origin below is
    // never a duplicate.
    for (int origin = 0; origin + side < length; origin += step) origins.add(origin);
    origins.add(length - side);
    int[] result = new int[origins.size()];
    for (int i = 0; i < result.length; i++) result[i] = origins.get(i);
    return result;
  }

  // The cell's longest side in pixels times zoom, capped at MAX_UPSCALED_SIDE.
  private static int upscaledSide(double[] cell, int photoWidth, int photoHeight, double zoom) {
    // A 1500 px cell at GRID_ZOOM wants 3750 and is capped at 1600. A 240 px cell on a 640x480
    // photo gives 600.
    int cellSide = (int) Math.round(Math.max(cell[2] * photoWidth, cell[3] * photoHeight));
    return (int) Math.min(MAX_UPSCALED_SIDE, Math.round(cellSide * zoom));
  }

  // Builds the frame one attempt names, from a photo this plan was made for.
  public static Luminance prepare(Luminance photo, Attempt attempt) {
    Luminance frame =
        attempt.whole() ? photo : crop(photo, attempt.x, attempt.y, attempt.w, attempt.h);
    // Sharpening runs before resizing, so SHARPEN_RADIUS counts pixels of the cropped photo, not
    // of the resized frame.
    if (attempt.sharpen) frame = sharpen(frame, SHARPEN_RADIUS, SHARPEN_STRENGTH);
    frame = resize(frame, attempt.side);
    // Only 90 rotates; any other rotation value leaves the frame as it is.
    return attempt.rotation == 90 ? rotate90(frame) : frame;
  }

  public static Luminance crop(
      Luminance source, double leftFraction, double topFraction, double widthFraction, double heightFraction) {
    // The clamps keep the crop inside the source and at least 1x1, even for fractions past the
    // edge.
    int left = clamp((int) Math.round(leftFraction * source.width), 0, source.width - 1);
    int top = clamp((int) Math.round(topFraction * source.height), 0, source.height - 1);
    int width = clamp((int) Math.round(widthFraction * source.width), 1, source.width - left);
    int height = clamp((int) Math.round(heightFraction * source.height), 1, source.height - top);
    byte[] out = new byte[width * height];
    for (int row = 0; row < height; row++) {
      System.arraycopy(source.px, (top + row) * source.width + left, out, row * width, width);
    }
    return new Luminance(out, width, height);
  }

  // Scales the longest side to maxSide, down or up; 0 or less leaves the frame as is.
  public static Luminance resize(Luminance source, int maxSide) {
    int longest = Math.max(source.width, source.height);
    if (maxSide <= 0 || maxSide == longest) return source;
    return maxSide < longest ? downscale(source, maxSide) : upscale(source, maxSide);
  }

  // Box average, not nearest neighbour.
  public static Luminance downscale(Luminance source, int maxSide) {
    int longest = Math.max(source.width, source.height);
    if (maxSide <= 0 || longest <= maxSide) return source;
    // Multiplied in long before dividing. 4000x3000 at 1000 gives 1000x750, and each side is at
    // least 1.
    int width = Math.max(1, (int) ((long) source.width * maxSide / longest));
    int height = Math.max(1, (int) ((long) source.height * maxSide / longest));
    byte[] out = new byte[width * height];
    for (int row = 0; row < height; row++) {
      int top = (int) ((long) row * source.height / height);
      // Each output pixel covers at least one source row and column, so count is never 0.
      int bottom = Math.max(top + 1, (int) ((long) (row + 1) * source.height / height));
      for (int col = 0; col < width; col++) {
        int left = (int) ((long) col * source.width / width);
        int right = Math.max(left + 1, (int) ((long) (col + 1) * source.width / width));
        long sum = 0;
        for (int y = top; y < bottom; y++) {
          int rowStart = y * source.width;
          for (int x = left; x < right; x++) sum += source.px[rowStart + x] & 0xFF;
        }
        int count = (bottom - top) * (right - left);
        // Adding count / 2 rounds the average to nearest instead of down.
        out[row * width + col] = (byte) (int) ((sum + count / 2) / count);
      }
    }
    return new Luminance(out, width, height);
  }

  // Bilinear.
  public static Luminance upscale(Luminance source, int maxSide) {
    int longest = Math.max(source.width, source.height);
    if (maxSide <= longest) return source;
    int width = Math.max(1, (int) ((long) source.width * maxSide / longest));
    int height = Math.max(1, (int) ((long) source.height * maxSide / longest));
    byte[] out = new byte[width * height];
    double scaleX = source.width / (double) width;
    double scaleY = source.height / (double) height;
    for (int row = 0; row < height; row++) {
      // Maps pixel centres, not corners. Clamping at 0 keeps the first row and column from reading
      // before the edge.
      double sourceY = Math.max(0, (row + 0.5) * scaleY - 0.5);
      int y0 = Math.min((int) sourceY, source.height - 1);
      int y1 = Math.min(y0 + 1, source.height - 1);
      double fy = sourceY - y0;
      for (int col = 0; col < width; col++) {
        double sourceX = Math.max(0, (col + 0.5) * scaleX - 0.5);
        int x0 = Math.min((int) sourceX, source.width - 1);
        int x1 = Math.min(x0 + 1, source.width - 1);
        double fx = sourceX - x0;
        double top = (source.px[y0 * source.width + x0] & 0xFF) * (1 - fx) + (source.px[y0 * source.width + x1] & 0xFF) * fx;
        double bottom = (source.px[y1 * source.width + x0] & 0xFF) * (1 - fx) + (source.px[y1 * source.width + x1] & 0xFF) * fx;
        // A blend of two values in 0..255 stays in 0..255, so the cast to byte cannot wrap.
        out[row * width + col] = (byte) Math.round(top * (1 - fy) + bottom * fy);
      }
    }
    return new Luminance(out, width, height);
  }

  // Unsharp mask against a box blur: out = in + amount * (in - blur(in)).
  public static Luminance sharpen(Luminance source, int radius, double amount) {
    int width = source.width;
    int height = source.height;
    // Integral image with a one-pixel apron.
    long[] integral = new long[(width + 1) * (height + 1)];
    for (int y = 0; y < height; y++) {
      long rowSum = 0;
      for (int x = 0; x < width; x++) {
        rowSum += source.px[y * width + x] & 0xFF;
        // The entry at (y + 1, x + 1) is the sum of everything above and to the left of pixel (x,
        // y), that pixel included.
        integral[(y + 1) * (width + 1) + (x + 1)] = integral[y * (width + 1) + (x + 1)] + rowSum;
      }
    }
    byte[] out = new byte[width * height];
    for (int y = 0; y < height; y++) {
      int top = Math.max(0, y - radius);
      int bottom = Math.min(height, y + radius + 1);
      for (int x = 0; x < width; x++) {
        int left = Math.max(0, x - radius);
        int right = Math.min(width, x + radius + 1);
        long area =
            integral[bottom * (width + 1) + right]
                - integral[top * (width + 1) + right]
                - integral[bottom * (width + 1) + left]
                + integral[top * (width + 1) + left];
        // Near the edges the window is cut short, so the sum is divided by the pixels it really
        // covers.
        double blur = area / ((double) (right - left) * (bottom - top));
        double value = (source.px[y * width + x] & 0xFF) + amount * ((source.px[y * width + x] & 0xFF) - blur);
        // The mask overshoots on strong edges; the clamp keeps the result in 0..255.
        out[y * width + x] = (byte) clamp((int) Math.round(value), 0, 255);
      }
    }
    return new Luminance(out, width, height);
  }

  // Rotates rows x cols into cols x rows, one quarter turn clockwise.
  public static Luminance rotate90(Luminance source) {
    int rows = source.height;
    int cols = source.width;
    byte[] out = new byte[rows * cols];
    for (int y = 0; y < source.height; y++) {
      for (int x = 0; x < source.width; x++) {
        // Pixel (x, y) goes to row x, column rows - 1 - y. On a 3x2 frame the top-left pixel ends
        // up top-right.
        out[x * rows + (rows - 1 - y)] = source.px[y * source.width + x];
      }
    }
    return new Luminance(out, rows, cols);
  }

  // The frame's luminance as is for NORMAL, otherwise through the contrast map
  // (inverted for INVERTED).
  public static byte[] applyProcess(Luminance photo, Process process) {
    int length = photo.width * photo.height;
    // px may be longer than width * height; only the image part is copied.
    if (process == Process.NORMAL) return Arrays.copyOf(photo.px, length);
    int[] map = QrScannerRules.contrastMap(photo.px, length, process == Process.INVERTED);
    byte[] out = new byte[length];
    for (int i = 0; i < length; i++) out[i] = (byte) map[photo.px[i] & 0xFF];
    return out;
  }

  // The frame as NV21: for NORMAL the luminance goes into the Y plane verbatim with
  // neutral chroma (0x80); other processes are built by QrScannerRules.
  public static byte[] nv21(Luminance photo, Process process) {
    if (process == Process.NORMAL) {
      int length = photo.width * photo.height;
      // The Y plane is followed by interleaved chroma at half resolution, rounded up. 5x3 gives 15
      // + 3 * 2 * 2 = 27 bytes.
      byte[] out = new byte[length + ((photo.width + 1) / 2) * 2 * ((photo.height + 1) / 2)];
      System.arraycopy(photo.px, 0, out, 0, length);
      for (int i = length; i < out.length; i++) out[i] = (byte) 0x80;
      return out;
    }
    return QrScannerRules.nv21FromLuminance(
        photo.px, photo.width, photo.height, process == Process.INVERTED);
  }

  private static int clamp(int value, int low, int high) {
    return Math.max(low, Math.min(high, value));
  }

  // A grayscale image, one byte per pixel, row by row.
  public static final class Luminance {
    public final byte[] px;
    public final int width;
    public final int height;

    public Luminance(byte[] px, int width, int height) {
      // A longer array is accepted; bytes past width * height are never read.
      if (px.length < width * height) throw new IllegalArgumentException("luminance too short");
      this.px = px;
      this.width = width;
      this.height = height;
    }
  }
}
