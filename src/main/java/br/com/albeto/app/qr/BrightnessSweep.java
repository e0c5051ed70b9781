package br.com.albeto.app.qr;

// The whole rhythm of a sweep, with no camera behind it: tests drive it by handing
// it times instead of sleeping.
//
// Two clocks. activeSince is when searching starts; nextSwitch is when the next
// sweep level is due. A change by hand pushes both out by TOUCH_PAUSE_MS.
public final class BrightnessSweep {

  public static final long INITIAL_WAIT_MS = 3_000;
  public static final long STEP_MS = 3_000;
  public static final long TOUCH_PAUSE_MS = 5_000;

  private final int total;
  private int[] order;
  private int level;
  private int position;
  // Both in millis, read off one clock.
  private long activeSince;
  private long nextSwitch;

  public BrightnessSweep(int total, int startLevel, long nowMs) {
    this.total = Math.max(1, total);
    // A step of 0 only clamps startLevel into [0, total - 1].
    order = order(this.total, BrightnessLevels.neighbor(startLevel, 0, this.total), 1);
    level = order[0];
    activeSince = nowMs + INITIAL_WAIT_MS;
    // The first step is due the moment the initial wait ends.
    nextSwitch = activeSince;
  }

  public int level() {
    return level;
  }

  // Only with more than one level, and only once the initial wait is over.
  public boolean searching(long nowMs) {
    return total > 1 && nowMs >= activeSince;
  }

  // True when a switch to the next level in the order was made.
  public boolean step(long nowMs) {
    if (total <= 1 || nowMs < nextSwitch) return false;
    // After the last entry the order wraps back to its start level.
    int index = (position + 1) % order.length;
    position = index;
    level = order[index];
    nextSwitch = nowMs + STEP_MS;
    return true;
  }

  // Pushes both clocks out to at least now + STEP_MS; never pulls them in.
  public void restartWait(long nowMs) {
    long until = nowMs + STEP_MS;
    if (until > activeSince) activeSince = until;
    if (until > nextSwitch) nextSwitch = until;
  }

  // Moves one way by hand, restarts the order from there in that direction and
  // pauses the sweep. True when the level actually changed.
  public boolean changeByHand(int delta, long nowMs) {
    int before = level;
    level = BrightnessLevels.neighbor(level, delta, total);
    // total 5, level 2: upward gives 2,3,1,4,0 and downward gives 2,1,3,0,4.
    order = order(total, level, delta < 0 ? -1 : 1);
    position = 0;
    nextSwitch = nowMs + TOUCH_PAUSE_MS;
    // Both clocks move to the same moment, so searching() stays false for the whole pause.
    activeSince = nextSwitch;
    return level != before;
  }

  // start, then alternating outwards, the side in the sweep's direction first.
  static int[] order(int total, int start, int direction) {
    total = Math.max(1, total);
    start = Math.max(0, Math.min(total - 1, start));
    int step = direction < 0 ? -1 : 1;
    int[] order = new int[total];
    order[0] = start;
    int filled = 1;
    // Ends at the latest when offset reaches total, since one side then covers every index left.
    for (int offset = 1; filled < total; offset++) {
      int up = start + step * offset;
      int down = start - step * offset;
      if (up >= 0 && up < total) order[filled++] = up;
      if (down >= 0 && down < total) order[filled++] = down;
    }
    return order;
  }
}
