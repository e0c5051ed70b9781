// Stand-in for androidx.activity's OnBackPressedCallback (an AAR): one handler of the back button,
// enabled or not.
package androidx.activity;

public abstract class OnBackPressedCallback {
    private boolean enabled;
    Runnable remover;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Takes this callback off its dispatcher. */
    public final void remove() {
        if (remover != null) remover.run();
    }

    public abstract void handleOnBackPressed();
}
