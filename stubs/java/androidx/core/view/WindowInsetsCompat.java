// Stand-in for androidx.core's WindowInsetsCompat (an AAR): the framework WindowInsets, read by
// type from API 30 and through the system-window and cutout insets on 29.
package androidx.core.view;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    @SuppressWarnings("deprecation")
    public Insets getInsets(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) return Insets.toCompatInsets(insets.getInsets(typeMask));
        int left = 0, top = 0, right = 0, bottom = 0;
        // Below API 30 only the system-bar and cutout bits are read and other types give zero,
        // unlike androidx.
        if ((typeMask & Type.SYSTEM_BARS) != 0) {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if ((typeMask & Type.DISPLAY_CUTOUT) != 0 && cutout != null) {
            left = Math.max(left, cutout.getSafeInsetLeft());
            top = Math.max(top, cutout.getSafeInsetTop());
            right = Math.max(right, cutout.getSafeInsetRight());
            bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
        return Insets.of(left, top, right, bottom);
    }

    /** Inset types as bit masks, the framework's own from API 30. */
    public static final class Type {
        /**
         * androidx uses its own fixed mask bits on every API, not these or the framework's.
         */
        static final int SYSTEM_BARS = 1 << 10;
        static final int DISPLAY_CUTOUT = 1 << 11;

        private Type() {}

        public static int systemBars() {
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.systemBars() : SYSTEM_BARS;
        }

        public static int displayCutout() {
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.Type.displayCutout() : DISPLAY_CUTOUT;
        }
    }
}
