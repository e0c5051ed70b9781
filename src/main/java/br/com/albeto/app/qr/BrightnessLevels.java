package br.com.albeto.app.qr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Pure (no android.* at runtime) so every number is unit-testable off-device.
//
// First the automatic-exposure steps, nudged by EV compensation. Then, where the sensor
// supports it, a manual ladder of exposure times from 1/500 s downwards.
public final class BrightnessLevels {

  public static final class Level {
    // Meaningless for manual levels.
    public final double ev;
    // <= 0 means: follow the automatic exposure, nudged by ev.
    public final long exposureNs;

    private Level(double ev, long exposureNs) {
      this.ev = ev;
      this.exposureNs = exposureNs;
    }

    public static Level automatic(double ev) {
      return new Level(ev, 0);
    }

    public static Level manual(long exposureNs) {
      return new Level(0, exposureNs);
    }

    public boolean isManual() {
      return exposureNs > 0;
    }

    // One axis across both kinds, so sweeps and stepping to i-1/i+1 mean the same
    // regardless of kind. 1/500 anchors to -3 EV.
    public double stops() {
      if (!isManual()) return ev;
      // 1/1000 s gives -3 - log2(2) = -4 and 1/8000 s gives -3 - log2(16) = -7, so the manual
      // ladder carries on below the last automatic step at -2.
      return -3.0 - Math.log((double) MANUAL_EXPOSURES_NS[0] / exposureNs) / Math.log(2);
    }

    @Override
    public String toString() {
      // 125_000 ns prints as "1/8000 s".
      return isManual() ? "1/" + Math.round(1e9 / exposureNs) + " s" : ev + " EV";
    }
  }

  /**
   * Must stay in descending order: create stops at the first step below DEFAULT_EV.
   */
  static final double[] EVS = {2, 1, 0, -1, -2, -3, -4};

  // 1/500, 1/1000, 1/2000, 1/4000, 1/8000.
  static final long[] MANUAL_EXPOSURES_NS = {2_000_000, 1_000_000, 500_000, 250_000, 125_000};

  public static final double DEFAULT_EV = -2.0;

  public static final int MANUAL_ISO = 100;

  private static final long SECOND_NS = 1_000_000_000L;

  // One frame at 30 fps.
  public static final long FRAME_DURATION_NS = SECOND_NS / 30;

  // CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR.
  static final int MANUAL_SENSOR_CAPABILITY = 1;

  private BrightnessLevels() {}

  // [minExposureNs, maxExposureNs] and [minEv, maxEv] from the sensor.
  public static List<Level> create(
      boolean manualSupported,
      long minExposureNs,
      long maxExposureNs,
      double minEv,
      double maxEv) {
    List<Level> all = new ArrayList<>();
    for (double ev : EVS) {
      // With a manual ladder available, automatic steps stop at DEFAULT_EV.
      if (manualSupported && ev < DEFAULT_EV) break;
      // Within the reported compensation range, with a small tolerance; EV 0 always.
      if (ev == 0 || (ev > 0 ? ev <= maxEv + 1e-6 : ev >= minEv - 1e-6)) {
        all.add(Level.automatic(ev));
      }
    }
    if (manualSupported && minExposureNs > 0 && maxExposureNs >= minExposureNs) {
      long previous = Long.MAX_VALUE;
      for (long requested : MANUAL_EXPOSURES_NS) {
        long clamped = clamp(requested, minExposureNs, maxExposureNs);
        // Clamping can collapse several requests onto one exposure; keep it once.
        if (clamped >= previous) continue;
        all.add(Level.manual(clamped));
        previous = clamped;
      }
    }
    return Collections.unmodifiableList(all);
  }

  public static boolean hasManual(int[] capabilities) {
    if (capabilities == null) return false;
    for (int capability : capabilities) {
      if (capability == MANUAL_SENSOR_CAPABILITY) return true;
    }
    return false;
  }

  // A manual level is never the start. The automatic level with the highest EV wins.
  public static int defaultIndex(List<Level> levels) {
    int best = 0;
    // EV 0 is always in the list, so some automatic level always beats this start.
    double bestEv = -Double.MAX_VALUE;
    for (int i = 0; i < levels.size(); i++) {
      Level level = levels.get(i);
      if (!level.isManual() && level.ev > bestEv) {
        bestEv = level.ev;
        best = i;
      }
    }
    return best;
  }

  // Nearest in stops(); on a tie the first nearest is kept.
  public static int closestIndex(List<Level> levels, double stops) {
    int best = 0;
    double bestDistance = Double.MAX_VALUE;
    for (int i = 0; i < levels.size(); i++) {
      double distance = Math.abs(levels.get(i).stops() - stops);
      // The 1e-9 margin keeps the earlier level on a near-tie caused by rounding in stops().
      if (distance < bestDistance - 1e-9) {
        best = i;
        bestDistance = distance;
      }
    }
    return best;
  }

  // Where the sweep opens: nearest to a prior level if one is known, else the default.
  public static int startIndex(List<Level> levels, Double priorStops) {
    if (priorStops == null || priorStops.isNaN() || priorStops.isInfinite()) {
      return defaultIndex(levels);
    }
    return closestIndex(levels, priorStops);
  }

  // Clamped to [0, count - 1].
  public static int neighbor(int index, int step, int count) {
    // With no levels there is no valid index; 0 is returned anyway.
    if (count <= 0) return 0;
    return (int) clamp(index + step, 0, count - 1);
  }

  // The explicit ISO for manual frames, kept within the reported range. A range that
  // disagrees with itself is ignored.
  public static int manualIso(int minIso, int maxIso) {
    if (minIso <= 0 || maxIso < minIso) return MANUAL_ISO;
    return (int) clamp(MANUAL_ISO, minIso, maxIso);
  }

  // No frame arrives faster than its exposure, so the frame duration must reach it.
  public static long frameDuration(long exposureNs) {
    // The ladder's exposures are at most 2 ms, so this is normally the 33_333_333 ns frame. Only a
    // sensor minimum above that makes the exposure win.
    return Math.max(FRAME_DURATION_NS, exposureNs);
  }

  // total - level full dots, then level empty ones.
  public static String bar(int level, int total) {
    StringBuilder bar = new StringBuilder(total);
    // level 2, total 5 gives "●●●○○".
    int firstEmpty = total - level;
    for (int i = 0; i < total; i++) bar.append(i < firstEmpty ? '●' : '○');
    return bar.toString();
  }

  private static long clamp(long value, long low, long high) {
    return Math.max(low, Math.min(high, value));
  }
}
